/*
 * Scores how likely two contacts name the same person by comparing every pair of their names,
 * where 1.0 marks a certain match and 0 no usable match. match stores the relation and contact
 * book, then computeScore runs comparePair on each name pair. comparePair tokenizes both names,
 * strips dictionary words and, unless a relation term appears, runs processCandidate, which moves
 * matched tokens out of the shared firstTokens and secondTokens lists into counters and lists on a
 * Post. Each Post is appended to the relation's post list, and computeBestScore weighs those
 * counters into the final score. The steps in processCandidate must run in their fixed order
 * because each one consumes the tokens the earlier ones left.
 */
package com.velsalin.rolo.match;

import com.velsalin.rolo.calllog.Constants2;
import com.velsalin.rolo.model2.Attachment;
import com.velsalin.rolo.model2.Contact;
import com.velsalin.rolo.model2.ContactBook;
import com.velsalin.rolo.model2.Label;
import com.velsalin.rolo.model2.Post;
import com.velsalin.rolo.model2.Reference;
import com.velsalin.rolo.model2.Relation;
import com.velsalin.rolo.model2.Score;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class NameMatcher {

	private ContactBook dictionary;
	private Relation context;	
	
	/**
	 * These lists hold the working tokens of the current first and second name; each matching step
	 * removes what it consumes, so whatever is left at the end is the unmatched remainder.
	 */
	ArrayList<String> firstTokens = new ArrayList<String>();
	ArrayList<String> secondTokens = new ArrayList<String>();
	
	/**
	 * fromId and toId are only used in log messages.
	 */
	String fromId;
	String toId;
 	
	/**
	 * Returns 0 without comparing when either side has no names; empty name strings are skipped,
	 * and every other source-target pair adds one Post before the best one is chosen.
	 */
	private float computeScore() {
		
		if (hasEmptyInput()>0){
			return 0;
		}
		// walk through all possible pairs and assess the match
		for (String firstName : context.getSource().getNames()) {
			for (String secondName : context.getTarget().getNames()) {
				if (Utilities.isEmpty2(firstName) || Utilities.isEmpty2(secondName)) {			
					continue;
				}
				comparePair(firstName,secondName);
			}
		}	
		return computeBestScore();
	}

	/**
	 * Maps a contact's total to a weight: below 3 gives 3, 3 to 7 gives 2, 8 or more gives 1, so
	 * the final return is not reached for any int.
	 */
	private int scoreTokenCount(Contact contact){
	 	/***score higher on buckets that contain fewer FN's **/			
		int tokenCount=contact.getTotal();
		if (tokenCount>=3){
			if (tokenCount<8){
				return 2;
			}else if (tokenCount>=8){
				return 1;
			}
		}else {	// fewer than 3 tokens scores highest
			return 3;
		}
		return 0;
	}
	
	/**
	 * Returns 0 if either tag set is null, else 3 for at most 4 shared tags, 2 for 5 to 9, and 1
	 * for 10 or more.
	 */
	private int scoreOverlap(Contact firstContact, Contact secondContact){
		
		/***score higher when the two contacts share fewer buckets **/
		Set<String> myTags=firstContact.getTags();			
		Set<String> alTags=secondContact.getTags();
		if (myTags==null || alTags==null){
			return 0;
		}								
		// retainAll changes the set returned by getTags in place.
		myTags.retainAll(alTags); // result now contains mutual buckets
		int overlapCount=myTags.size();
		if (overlapCount<=4){
			return 3;
		}else if (overlapCount<10){
			return 2;
		}else {
			return 1;
		}
	}

	/**
	 * An exact case-insensitive pair counts as a shared name only if the dictionary has a
	 * single-word contact with count 7 and that name; then shareCount rises, a Reference to that
	 * contact is added and both tokens are removed.
	 */
	private void matchExactNames(Post post) {
		/** THIS MATCH EXACT TOKEN STRINGS FROM THE TWO CHUNKS	 **/
		Iterator<String> iterator1 = firstTokens.iterator();
		
		while (iterator1.hasNext()){
			boolean lStop=false;		
			String fn = iterator1.next();
			Iterator<String> iterator2 = secondTokens.iterator();
			while (iterator2.hasNext()){
				String ln = iterator2.next();
				if (fn.equalsIgnoreCase(ln)){
					for (Contact c: dictionary.getContacts()){
						if (!c.getName().contains(" ") && c.getCount()==7 && c.getName().equalsIgnoreCase(fn)){
							post.setShareCount(post.getShareCount()+1);
							Reference lRef=new Reference();
							lRef.setUrl(fn);
							lRef.setContact(c);
							post.getReferences().add(lRef);
							// Removing both tokens keeps them from being matched again by later
							// steps such as matchPrefixes.
							iterator1.remove();
							iterator2.remove();
							lStop=true;
							break;
						}
					}
					if (lStop){
						break;
					}
					// An equal token of two or more letters with no dictionary contact is logged
					// and left in place; a one-letter one keeps scanning the second list.
					if (fn.length() >= 2) {
						Utilities.log(5, "No shared buckets for perfect match!!!! name:  " + fn);
						Utilities.log(5, "from id " + fromId + " To " + toId);
						break;
					}
				}
			}
		}
	
	}

	private void comparePair(String firstName, String secondName) {
		
		// in certain cases we use ALLCAPS to designate an acronym!
		
		// extract individual name tokens (first/last)
		
		Post lPost=new Post(firstName,secondName);
		firstTokens.clear();
		secondTokens.clear();
		
		// For an email address only the part before '@' is tokenized.
		if(Utilities.isEmailAddress(firstName)){
			String mailbox=firstName.split("@")[0];
			firstName=mailbox;
		}
		
		// The character class splits on space, '|', '-', '.' and '_', so "mary-ann.lee" gives
		// mary, ann and lee.
		String[] wi= firstName.split("[ |\\-|.|_]");
		ArrayList<String> chunks=new ArrayList<String>();
		chunks.addAll(Arrays.asList(wi));
		Iterator<String> iterator = chunks.iterator();		
		while (iterator.hasNext()){
			String str=iterator.next();
			str=Utilities.keepLettersOnly(str);
			// Acronyms keep their case so expandAcronyms can still recognize them; every other
			// token is lowercased.
			firstTokens.add(isAcronym(str) ? str : str.toLowerCase());
		}	
		
		
		
		if(Utilities.isEmailAddress(secondName)){
			String mailbox=secondName.split("@")[0];
			secondName=mailbox;
		}
		String[] wii= secondName.split("[ |\\-|.|_]");
		chunks.clear();
		chunks.addAll(Arrays.asList(wii));		
		iterator = chunks.iterator();		
		while (iterator.hasNext()){
			String str=iterator.next();
			str=Utilities.keepLettersOnly(str);
			secondTokens.add(isAcronym(str) ? str : str.toLowerCase());
		}	
		
		removeDictionaryWords(firstTokens,secondTokens);
				
		// A relation term in either name skips token matching; the Post then counts only when the
		// full names, after email trimming, are equal ignoring case.
		if (containsCommonWord(firstTokens) || containsCommonWord(secondTokens)){
			if (firstName.equalsIgnoreCase(secondName)){
				lPost.setPublished(true);
			}
		}else {
			processCandidate(lPost);
		}
		
		// The Post is added whether or not it was processed, so computeBestScore sees one per name
		// pair.
		context.getPosts().add(lPost);
		
	}

	/**
	 * Compares with periods removed, ignoring case, and adds one like on equality.
	 */
	private void matchPackagePrefix(String firstName, String secondName,
			Post pair) {
		// remove all periods and compare
		firstName=removeChar(firstName,'.');
		secondName=removeChar(secondName,'.');
		if (firstName.equalsIgnoreCase(secondName)){
			pair.setLikeCount(pair.getLikeCount()+1);
		}
	}


	/**
	 * Each acronym is removed from left and its letters are appended to right, so "JR" becomes "J"
	 * and "R".
	 */
	private void expandAcronyms(ArrayList<String> left, ArrayList<String> right){
		
		/*** move acronyms from left into right as single letters  ***/
		
		Iterator<String> iterator = left.iterator();		
		while (iterator.hasNext()){
			String str=iterator.next();
			if (! isAcronym(str)){				
				continue;
			}else {
				// FLUSH THIS GUY AND REPLACE WITH INDIVIDUAL TOKENS
				ArrayList<String> constituents = splitLetters(str);
				iterator.remove();
				right.addAll(constituents);
			}
		}
	}
	
	/**
	 * Each left token pairs with the first right token sharing its first letter, ignoring case;
	 * both are removed and commentCount rises, so each token matches at most once.
	 */
	private void matchInitials(ArrayList<String> left, ArrayList<String> right, Post pair){
	
		/*** compare 1st characters and DELETE these matches  ***/
		Iterator<String> iterator1 = left.iterator();		
		while (iterator1.hasNext()){
			String str1=iterator1.next();
			str1=str1.toLowerCase();
			Iterator<String> iterator2 = right.iterator();
			while (iterator2.hasNext()){
				String str2=iterator2.next();
				str2=str2.toLowerCase();
				if (str2.charAt(0)==str1.charAt(0)){
					pair.setCommentCount(pair.getCommentCount()+1 );
					iterator2.remove();
					iterator1.remove();
					break;
				}
			}
		}
	}
	
	/**
	 * Case-insensitive full-token comparison against Constants2.relationTerms after trimming.
	 */
	private boolean containsCommonWord(ArrayList<String> list){
		
		/*** true if any token is one of the relation terms ***/
		String[] commonWords=Constants2.relationTerms;
		ArrayList<String> commonWordz = new ArrayList<String>();
		commonWordz.addAll(Arrays.asList(commonWords));
		
		Iterator<String> iterator = list.iterator();		
		while (iterator.hasNext()){
			String str=iterator.next().trim();
			for (String last: commonWordz){
				if (last.equalsIgnoreCase(str)){						// FULL LENGTH MATCH WORKS
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Any published post returns 1.0 at once. A post that still has unmatched tokens from both
	 * names is not scored; only its total of rank, comments, likes, shares and views is kept as
	 * maxAuxUnscored. Other posts get share, attachment, rank and comment weights, and the best
	 * one must reach 0.2 and beat that total to be returned.
	 */
	private float computeBestScore() {
		
		/***Compute the BEST SCORE   all NON-published stuff stays at 0
		 * has to be 0.2 or greater to be effective ***/
		
		Post champion=null;
		float maxScore=0;		
		int maxAuxUnscored=-1;
		
		for (Post post : context.getPosts()) {		
			if (post.isPublished()){				// published posts always score 1.0
				return 1.0f;
			}			
			
			boolean lReverseMatches=false;
			boolean lAdjacentMatches=false;
			boolean lDiagonalMatches=false;
			// Authors and links hold acronym letters of the first and second names, mentions and
			// hashtags their leftover tokens, so each test checks for leftovers from both names.
			if (post.getAuthors().size()>0 && post.getLinks().size()>0){
				lReverseMatches=true;
			}
			if (post.getHashtags().size()>0 && post.getMentions().size()>0){
				lAdjacentMatches=true;
			}
			if (post.getLinks().size()>0 && post.getMentions().size()>0){
					lDiagonalMatches=true;
			}else if (post.getAuthors().size()>0 && post.getHashtags().size()>0){
				lDiagonalMatches=true;
			}
			
			if (lReverseMatches || lAdjacentMatches || lDiagonalMatches){
				int maxUnscore=post.getRank()+post.getCommentCount()+post.getLikeCount();
				maxUnscore+=post.getShareCount();
				maxUnscore+=post.getViewCount();
				if (maxUnscore > maxAuxUnscored){
					maxAuxUnscored=maxUnscore;
				}
				
			}else {		
				float fullScore=0;
				int shareScore=post.getShareCount();
				int rankScore=post.getRank();
				int commentScore=post.getCommentCount();
				int viewScore=post.getViewCount();
				int likeScore=post.getLikeCount();
	
				// Three or more shared names count as a full match.
				if (shareScore>2){
					// more than 2 shared names is a full match
					return 1.0f;
				
				}else if (shareScore>1){	
					
					// Two shared names add 0.5 when their contacts share few tags, 0.3 when they
					// share many, and 0.4 otherwise, including when scoreOverlap returns 0.
					if (post.getReferences().size()==2){
						Contact firstContact =((Reference)post.getReferences().get(0)).getContact();
						Contact secondContact =((Reference)post.getReferences().get(1)).getContact();
						if (firstContact!=null && secondContact!=null) {
							int overlapScore=scoreOverlap(firstContact,secondContact);
							if (overlapScore==3){
								fullScore+=0.5;
							}else if (overlapScore==1){
								fullScore+=0.3;
							}else {
								fullScore+=0.4;
							}
						}							
						
					}
				}else if (shareScore==1){
					// matchExactNames adds one Reference per share, so index 0 exists here; the
					// weight is 0.4, 0.3 or 0.1 by the contact's total.
					Contact myBucket =((Reference)post.getReferences().get(0)).getContact();
					int myScore=scoreTokenCount(myBucket);
					if (myScore==3){			
						fullScore+=0.4;
					}else if (myScore==1){						
						fullScore+=0.1;
					}else {
						fullScore+=0.3;
					}				
				}
				
				// Each prefix attachment adds 0.3, 0.15 or 0.05 by its weight.
				if (viewScore>=1){
					List<Attachment> tokens=post.getAttachments();		
					for (Attachment t: tokens){						
						int termWeight=t.getWeight();
						if (termWeight==3){				
							fullScore+=0.3;
						}else if (termWeight==1){
							fullScore+=0.05;
						}else {
							fullScore+=0.15;
						}
					}
				}		
				
				// Example: one shared name whose contact total is 2 gives 0.4, one attachment of
				// weight 2 adds 0.15 and one comment adds 0.05, for 0.6; likes only count in the
				// tie-break.
				fullScore=(float)(fullScore+(0.1*rankScore+0.05*commentScore));
				if (fullScore>maxScore){
					champion=post;
					maxScore=fullScore;
				}else if (fullScore==maxScore && Float.compare(fullScore, 0f) > 0) {			// on a tie, prefer the post with more matches
						int champAuxScore=champion.getRank()+champion.getCommentCount()+champion.getLikeCount();
						champAuxScore+=champion.getShareCount();
						champAuxScore+=champion.getViewCount();
						int auxScore=shareScore+rankScore+commentScore+likeScore+viewScore;
						if (auxScore>champAuxScore){
							champion=post;
						}						
				}			
			}
		}
		
		// In the example above the aux total is 3 (one share, comment and view), so 0.6 is
		// returned only if no unscored post reached 3.
		if (Float.compare(maxScore, 0.2f )>=0 && champion!=null){			
			int champAuxScore=champion.getRank()+champion.getCommentCount()+champion.getLikeCount();
			champAuxScore+=champion.getShareCount();
			champAuxScore+=champion.getViewCount();			
			if (champAuxScore>maxAuxUnscored){
				return maxScore;
			}
		}
		return 0;
	}

	/**
	 * After the longest-first sort, each first token is paired with a second token where one
	 * starts with the other; both are removed and a view is added, and the shorter token (str1 on
	 * equal length) is looked up as a single-word count-7 dictionary contact.
	 */
	private void matchPrefixes(Post lPost) {
		// match tokens where one is a prefix of the other
		Iterator<String> iterator1 = firstTokens.iterator();		
		boolean lStop=false;
		String lToken2=null;
		int tokenLength2=0;
		int tokenLength1=0;
		boolean lExact=false;
		while (iterator1.hasNext()){
			String str1=iterator1.next().toLowerCase();
			tokenLength1=str1.length();
			Iterator<String> iterator2 = secondTokens.iterator();		
			while (iterator2.hasNext()){	
				String str2=iterator2.next().toLowerCase();
				tokenLength2=str2.length();
				if (str1.startsWith(str2) || str2.startsWith(str1)){
					lPost.setViewCount(lPost.getViewCount()+1);
					iterator1.remove();
					iterator2.remove();
					if (tokenLength1>tokenLength2){
						lToken2=str2;
					}else {
						lToken2=str1;
					}
					lStop=true;
					break;
				}
			}
			// lStop is never reset, so after the first match every later outer iteration also runs
			// this block with the last lToken2.
			if (lStop){
				Contact derivedBucket=null;
				for (Contact c: dictionary.getContacts()){
						if (!c.getName().contains(" ") && c.getCount()==7 && c.getName().equalsIgnoreCase(lToken2)){
							derivedBucket=c;						
							lExact=true;
							break;
						}
				}
				// A dictionary hit becomes an Attachment weighted by scoreTokenCountWide and ends
				// the scan.
				if (lExact){
					Attachment lToken=new Attachment();
					lToken.setName(lToken2);
					lToken.setWeight(scoreTokenCountWide(derivedBucket));
					lPost.getAttachments().add(lToken);
					break;
				}else {
					// A shorter token of two or more letters with no dictionary entry is logged
					// and ends the scan; a one-letter token lets it continue.
					if (lToken2.length()>1) {
						String msg="found a name:  " + str1 + " that is not in any bucket  " + lToken2; 
						Utilities.log(5,msg);
						Utilities.log(5, "from id " + fromId + " To " + toId);						
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Like scoreTokenCount with a wider middle band: below 3 gives 3, 3 to 9 gives 2, 10 or more
	 * gives 1.
	 */
	private int scoreTokenCountWide(Contact contact){
	 	/***score higher on buckets that contain fewer FN's **/			
		int tokenCount=contact.getTotal();
		if (tokenCount>=3){
			if (tokenCount<10){
				return 2;
			}else if (tokenCount>=10){
				return 1;
			}
		}else {	
			// fewer than 3 tokens scores highest
			return 3;
		}
		return 0;
	}
	

	/**
	 * Moves tokens found in Constants2.honorifics from source to target, keeping their order.
	 */
	private void moveCommonWords(ArrayList<String> source, ArrayList<String> target){
		
		/*** populate target  with common words/nouns ***/
		
		Iterator<String> iterator = source.iterator();
		
		while (iterator.hasNext()){
			String str=iterator.next();
			if (isCommonWord(str)){	
				target.add(str);
				iterator.remove();
			}
		}

	}


	/**
	 * Returns 1 when either name list is null or empty, 0 otherwise; only the null case is logged.
	 */
	private int hasEmptyInput(){
		if (context.getSource().getNames()==null || context.getTarget().getNames()==null){
			Utilities.log(5,"Received empty ");
			return 1;
		}
		int sourceCount=context.getSource().getNames().size();
		int destAdrCount=context.getTarget().getNames().size();
		if (sourceCount==0 || destAdrCount==0){
			return 1;
		}
		return 0;
	}
	
	/**
	 * A one-character text is returned unchanged, otherwise one string per non-period character.
	 */
	private ArrayList<String> splitLetters(String text){
		
	  /*****
		 * split text character by character, skipping periods
		 */
		text=text.trim();
		int len=text.length();
		ArrayList<String> results=new ArrayList<String>();
		if (len==1){
			results.add(text);
			return results;
		}
		for (int i=0;i<len;i++){
			if (text.charAt(i)=='.'){
				continue; // ignore periods
			}else{
				String s=String.valueOf(text.charAt(i));				
				results.add(s);
			}
		}		
		return results;
	}
	
	/**
	 * Acronym letters from the first name in authors are matched against those of the second in
	 * links; each equal pair raises rank, adds a Label and is removed from both lists.
	 */
	private void matchExactTokens(Post pair){
		/*** count tokens shared by authors and links ***/		
		Iterator<String> iterator1 = pair.getAuthors().iterator();
		while (iterator1.hasNext()){
			String author=iterator1.next();			
			Iterator<String> iterator2 = pair.getLinks().iterator();
			while (iterator2.hasNext()){
				String url = iterator2.next();
				if (author.equalsIgnoreCase(url)){
					Label label=new Label();
					label.setText(url);
					pair.setRank(pair.getRank()+1);
					pair.getLabels().add(label);
					iterator1.remove();
					iterator2.remove();
					break;				// each token matches just 1 time
				}
			}
		}
		
		
	}
	
	/**
	 * Drops tokens whose lowercase form is in the dictionary's group list.
	 */
	private void removeDictionaryWords(ArrayList<String> tokens1, ArrayList<String> tokens2){
		
		/*** remove in-dict words  ***/
		ArrayList<String> dictWords=dictionary.getGroups();		
		removeWordsIn(tokens1,dictWords);
		removeWordsIn(tokens2,dictWords);		
	}
	
	private void recordRemainders(Post post){	
	
		// Remaining tokens are matched by initial across names: first-name tokens against the
		// second name's acronym letters and vice versa.
		matchInitials(firstTokens,post.getLinks(), post); 
		matchInitials(secondTokens,post.getAuthors(), post); 		
		
		// What is still left becomes mentions and hashtags, which computeBestScore reads as
		// unmatched tokens.
		post.getMentions().addAll(firstTokens);
		post.getHashtags().addAll(secondTokens);
		
	}
	
	private void removeWordsIn(ArrayList<String> tokens, ArrayList<String> terms){
		
		Iterator<String> iterator = tokens.iterator();
		while (iterator.hasNext()){
			String str1=iterator.next();
			str1=str1.toLowerCase();
			if (terms.contains(str1)){
				iterator.remove();
			}
		}
	}

	/**
	 * Returns true for a single character, for an empty string whose loop never runs, and for two
	 * uppercase letters such as "JR"; longer text is rejected by the length check or by the
	 * uppercase test.
	 */
	private boolean isAcronym(String text){
		
		// check if the text is an acronym or not
		
		text=text.trim();
		int len=text.length();
		if (len>2){
			if (!text.contains(".") ){
				return false;
			}
		}
		if (len==1){
			return true;
		}
		int i=0;
		while (i<len){
			if (! Character.isUpperCase(text.charAt(i))){	
				// ACRONYM IN ALL CAPS
				return false;
			}else if (text.charAt(i)=='.'){
				return false;
			}
			i++;
		}							
		return true;
	}
	
	/**
	 * Acronyms and honorifics are pulled out first so later steps see only plain name tokens, and
	 * exact dictionary names are removed before prefix matching.
	 */
	private void processCandidate(Post pair){
		
		expandAcronyms(firstTokens,pair.getAuthors());
		expandAcronyms(secondTokens,pair.getLinks());
		
		moveCommonWords(firstTokens,pair.getPhotos());
		moveCommonWords(secondTokens,pair.getVideos());		
		
		compareFirstNames(pair);
		
		matchExactNames(pair);
		
		// longest tokens first
		Collections.sort(firstTokens,new Comparator(){
		     public int compare(Object o1, Object o2) {
		         String s1 = (String) o1;
		         String s2 = (String) o2;
		         return s2.length() - s1.length();
		     }
		 });		
		
		Collections.sort(secondTokens,new Comparator(){
		     public int compare(Object o1, Object o2) {
		         String s1 = (String) o1;
		         String s2 = (String) o2;
		         return s2.length() - s1.length();
		     }
		 });

		matchPrefixes(pair);
		matchExactTokens(pair);
		recordRemainders(pair);				
	}
	
	/**
	 * Same full-token test as containsCommonWord but against Constants2.honorifics.
	 */
	private boolean isCommonWord(String text){
		
		// check the text against the common word list
		text=text.trim();
		int len=text.length();
			
		String[] commonWords=Constants2.honorifics;
		ArrayList<String> commonWordz = new ArrayList<String>();
		commonWordz.addAll(Arrays.asList(commonWords));
		for (String s: commonWordz){
			if (s.equalsIgnoreCase(text)){						// FULL LENGTH MATCH WORKS
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only the first honorific of each name is compared, and only when both names have one.
	 */
	private void compareFirstNames(Post post) {
		// compare the first common words of both names
		
		List<String> photos = post.getPhotos();
		List<String> videos = post.getVideos();
		if (photos.size()>0 && videos.size()>0){
			String pack1=photos.get(0);
			String pack2=videos.get(0);
			matchPackagePrefix(pack1, pack2, post);
		}
		
	}
 
	
	/**
	 * Each call replaces the relation's post list, so posts from an earlier match on the same
	 * relation are dropped; the Score carries the value computeBestScore produced.
	 */
	public Score match(Relation relation, ContactBook dictionary) {
		
		this.context = relation;
		this.dictionary = dictionary;
		
		/** initialize post chunks **/
		context.setPosts(new ArrayList<Post>());
		
		
		Score score = new Score();
		float value = computeScore();
		score.setValue(value);
		return score;		
	}
	
	/**
	 * Example: removeChar("a.b.c", '.') returns "abc".
	 */
	String removeChar(String s, char c) {
		
		   StringBuilder sb = new StringBuilder();
		   for (char ch : s.toCharArray()) {
		       if (ch != c) {
		           sb.append(ch);
		       }
		   }
		   return sb.toString();
		}
	
	public void setToId(String toId) {
		this.toId = toId;
	}
	
	public void setFromId(String fromId) {
		this.fromId = fromId;
	}
		

}
