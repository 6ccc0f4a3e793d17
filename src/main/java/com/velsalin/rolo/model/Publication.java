/*
 * Mutable publication record that combines descriptive text, numeric revision data, a Credentials
 * metadata object and many lists of related model objects. Each list stays null until an add
 * method creates it or a setter or replace method stores a caller's list, and in that case the
 * caller's list itself is kept. The clone method gives the copy its own metadata and new lists of
 * cloned elements for most collections. The child publications, the keyword set and the preview
 * are shared with the original.
 */
package com.velsalin.rolo.model;

import com.velsalin.rolo.model.entity.EmailMessage;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class Publication implements Serializable, Cloneable {

	private String title;
	private String subtitle; 
	private String author;
	private String publisher;
	private String description;
	private String format;
	private String language;
	private String code;
	private String alias;
	private String origin;
	private String path;
	private String source;
	private String target;
	private String extension;
	private int revision;
	private int version;
	private int rank = 0;
	private boolean active;
	private String label; 
	private String summary;
	private boolean locked = false;
	private String email;
	private String fax;
	private String website;
	/**
	 * Not copied by clone, so the original and its clone refer to the same message.
	 */
	private EmailMessage preview;
	/**
	 * Every list below is null until first added to or set, and the getters return that null, so
	 * callers must check before iterating.
	 */
	private ArrayList<Category> categories;
	private ArrayList<Section>	sections;
	private ArrayList<Contact> contacts;
	private ArrayList<ContactEntry> tags;
	private ArrayList<ContactRecord>  images;
	private ArrayList<PersonName> attachments;
	private ArrayList<ContactDetail> annotations;
	private ArrayList<Identifier> identifiers; 
	/**
	 * Only this reference is copied by clone; child publications are not cloned, so changes to a
	 * child show through both copies.
	 */
	private ArrayList<Publication>	children;
	/**
	 * Like children, this set is shared between a publication and its clone.
	 */
	private HashSet<String>	keywords;
	private Credentials metadata;
	/**
	 * Plain stored value, zero by default; nothing here derives it from the children list.
	 */
	private int depth = 0;
	
	
	public ArrayList<Identifier> getIdentifiers() {
		return identifiers;
	}

	public ArrayList<ContactEntry> getTags() {
		return tags;
	}

	public Credentials getMetadata() {
		return metadata;
	}
	
	public ArrayList<ContactDetail> getAnnotations() {
		return annotations;
	}
	
	/**
	 * Returns the same list object as getAnnotations.
	 */
	public ArrayList<ContactDetail> getAnnotationItems() {
		return annotations;
	}
	
	public ArrayList<ContactRecord> getImages() {
		return images;
	}
	
	public ArrayList<Category> getCategories() {
		return categories;
	}
	
	public ArrayList<Section> getSections() {
		return sections;
	}	

	public ArrayList<PersonName> getAttachments() {
		return attachments;
	}
	
	public ArrayList<Contact> getContacts() {
		return contacts;
	}

	public String getLabel() {
		return label;
	}
	
	public HashSet<String> getKeywords() {
		return keywords;
	}
	
	public void setDepth(int depth) {
		this.depth = depth;
	}

	/**
	 * Creates an empty list even when the argument is null, so addImage(null) on a fresh
	 * publication leaves getImages returning an empty list rather than null; the other add methods
	 * behave the same way.
	 */
	public void addImage(ContactRecord image) {
		if(images == null) images = new ArrayList<ContactRecord>(0); 
		if(image !=null) this.images.add(image);		
	}
	
	public void addAnnotation(ContactDetail annotation) {
		if(annotations == null) annotations = new ArrayList<ContactDetail>(0); 
		if(annotation !=null) this.annotations.add(annotation);		
	}
		
	public void addCategory(Category category) {
		if(categories == null) categories = new ArrayList<Category>(0); 
		if(category !=null) this.categories.add(category);		
	}
	
	public void addContact(Contact contact) {
		if(contacts == null) contacts = new ArrayList<Contact>(0); 
		if(contact !=null) this.contacts.add(contact);		
	}
	
	/**
	 * Stores the given object itself; only clone makes a separate Credentials copy.
	 */
	public void setMetadata(Credentials metadata) {
		this.metadata = metadata;
	}

	public void addSection(Section section) {
		if(sections == null) sections = new ArrayList<Section>(0); 
		if(section !=null) this.sections.add(section);	
	}


	public void addAttachment(PersonName attachment) {
		if(attachments == null) attachments = new ArrayList<PersonName>(0); 
		if(attachment !=null) this.attachments.add(attachment);		
	}

	
	public void addTag(ContactEntry tag) {
		if(tags == null) tags = new ArrayList<ContactEntry>(0);
		if(tag !=null) this.tags.add(tag);		
	}
	
	
	public void setPreview(EmailMessage preview) {
		this.preview = preview;
	}

	public void setFormat(String format) {
		this.format = format;
	}


	/**
	 * Stores the caller's list itself, so later changes to that list appear here; the replace
	 * methods below do the same as their set counterparts.
	 */
	public void setChildren(ArrayList<Publication> children) {
		this.children = children;
	}

	public void setKeywords(HashSet<String> keywords) {
		this.keywords = keywords;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	
	public int getDepth() {
		return depth;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}


	public void setSource(String source) {
		this.source = source;
	}


	public void setCategories(ArrayList<Category> categories) {
		this.categories = categories;
	}


	public void setActive(boolean active) {
		this.active = active;
	}


	public boolean isLocked() {
		return locked;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public void setSections(ArrayList<Section> sections) {
		this.sections = sections;
	}

	public String getFormat() {
		return format;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setContacts(ArrayList<Contact> contacts) {
		this.contacts = contacts;
	}


	public String getSource() {
		return source;
	}


	public void setOrigin(String origin) {
		this.origin = origin;
	}


	public void setTags(ArrayList<ContactEntry> tags) {
		this.tags = tags;
	}


	public String getTarget() {
		return target;
	}

	public void setPath(String path) {
		this.path = path;
	}


	public void setImages(ArrayList<ContactRecord> images) {
		this.images = images;
	}


	public String getAlias() {
		return alias;
	}

	
	public void setExtension(String extension) {
		this.extension = extension;
	}



	public void setAttachments(ArrayList<PersonName> attachments) {
		this.attachments = attachments;
	}



	public String getOrigin() {
		return origin;
	}



	public void setCode(String code) {
		this.code = code;
	}
	

	public void setAnnotations(ArrayList<ContactDetail> annotations) {
		this.annotations = annotations;
	}

	public int getRank() {
		return rank;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	
	/**
	 * Same effect as setAnnotations: the caller's list replaces the current one, with no copying
	 * or null filtering.
	 */
	public void replaceAnnotations(ArrayList<ContactDetail> annotations) {
		this.annotations = annotations;
	}


	public String getPath() {
		return path;
	}


	public void setTitle(String title) {
		this.title = title;
	}

	public void replaceContacts(ArrayList<Contact> contacts) {
		this.contacts = contacts;
	}

	public String getExtension() {
		return extension;
	}

	public void setAuthor(String author) {
		this.author = author;
	}


	public void replaceAttachments(ArrayList<PersonName> attachments) {
		this.attachments = attachments;
	}
	public String getCode() {
		return code;
	}


	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	

	public void replaceSections(ArrayList<Section> sections) {
		this.sections = sections;
	}


	public String getDescription() {
		return description;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public void replaceCategories(ArrayList<Category> categories) {
		this.categories = categories;
	}

	public String getTitle() {
		return title;
	}

	
	public void setLanguage(String language) {
		this.language = language;
	}

	public void replaceImages(ArrayList<ContactRecord> images) {
		this.images = images;
	}


	public String getAuthor() {
		return author;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	
	public void replaceTags(ArrayList<ContactEntry> tags) {
		this.tags = tags;
	}

	public int getVersion() {
		return version;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}


	public void setIdentifiers(ArrayList<Identifier> identifiers) {
		this.identifiers = identifiers;
	}
	
	public int getRevision() {
		return revision;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setLabel(String label) {
		this.label = label;
	}


	public String getPublisher() {
		return publisher;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getLanguage() {
		return language;
	}

	public boolean isActive() {
		return active;
	}

	public String getWebsite() {
		return website;
	}

	public String getFax() {
		return fax;
	}

	public EmailMessage getPreview() {
		return preview;
	}

	public String getEmail() {
		return email;
	}

	public ArrayList<Publication> getChildren() {
		return children;
	}
	
	/**
	 * Public, unlike the protected clone of Category, Section, Contact, Identifier and
	 * Credentials, which this method can still call because those classes sit in the same package.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone runs first, so dupe initially shares every list and object with this; each
		// block below replaces one shared reference.
		Publication dupe = (Publication)super.clone();
		// Credentials holds only strings and primitives, so its clone gives the copy independent
		// metadata.
		if(dupe.getMetadata() != null) dupe.setMetadata((Credentials)dupe.getMetadata().clone());
		//Deep copy of categories
		if(this.categories != null) { 
			// Sized to the source so the copy does not grow while filling; a null element placed
			// through setCategories would make the clone call below throw NullPointerException.
			ArrayList cons = new ArrayList(this.categories.size());
			Iterator citer = this.categories.iterator();
			Category grp = null;
			while(citer.hasNext()) { 
				grp = (Category)citer.next();
				// Category.clone is shallow, so each copied category still shares its children
				// list with the original category.
				cons.add(grp.clone());
			}
			// Replaces only the copy's reference; this.categories keeps pointing at the original
			// list and elements.
			dupe.setCategories(cons);		
		}		
		//Deep copy of Sections
		if(this.sections != null) { 
			ArrayList ints = new ArrayList(this.sections.size());
			Iterator inter =this.sections.iterator();
			Section inte = null;
			while(inter.hasNext()) { 
				inte = (Section)inter.next();
				// Section.clone is also shallow, so nested child sections remain shared between
				// the two publications.
				ints.add(inte.clone());
			}
			dupe.setSections(ints);		
		}		
		// Deep Copy of Images
		if(this.images != null) { 
			ArrayList cons = new ArrayList(this.images.size());
			Iterator citer = this.images.iterator();
			ContactRecord grp = null;
			while(citer.hasNext()) { 
				grp = (ContactRecord)citer.next();
				// How deep this goes depends on the element type's own clone; only that clone
				// method is invoked here.
				cons.add(grp.clone());
			}
			dupe.setImages(cons);		
		}		
		// Deep Copy of Annotations
		if(this.annotations != null) { 
			ArrayList cons = new ArrayList(this.annotations.size());
			Iterator citer = this.annotations.iterator();
			ContactDetail grp = null;
			while(citer.hasNext()) { 
				grp = (ContactDetail)citer.next();
				cons.add(grp.clone());
			}
			dupe.setAnnotations(cons);		
		}		
		//Deep Copy of identifiers 
		if(this.identifiers != null) { 
			ArrayList nos = new ArrayList(this.identifiers.size());
			Iterator myiter = this.identifiers.iterator();
			Identifier idf = null;
			while(myiter.hasNext()) { 
				idf = (Identifier)myiter.next();
				// Identifier clones are independent because every Identifier field is a String or
				// a primitive.
				nos.add(idf.clone());
			}
			dupe.setIdentifiers(nos);		
		}		
		//Deep Copy of Contacts
		if(this.contacts != null) { 
			ArrayList cns = new ArrayList(this.contacts.size());
			Iterator citer = this.contacts.iterator();
			Contact con = null;
			while(citer.hasNext()) { 
				con = (Contact)citer.next();
				// Contact clones are likewise independent, as Contact holds only strings and
				// primitive numbers.
				cns.add(con.clone());
			}
			dupe.setContacts(cns);		
		}		
		// Deep Copy of Attachments;
		if(this.attachments != null) { 
			ArrayList atts = new ArrayList(this.attachments.size());
			Iterator aiter = this.attachments.iterator();
			PersonName name = null;
			while(aiter.hasNext()) { 
				name = (PersonName)aiter.next();
				atts.add(name.clone());
			}
			dupe.setAttachments(atts);		
		}		
		//Deep Copy of Tags
		if(this.tags != null) { 
			ArrayList cons = new ArrayList(this.tags.size());
			Iterator citer = this.tags.iterator();
			ContactEntry grp = null;
			while(citer.hasNext()) { 
				grp = (ContactEntry)citer.next();
				cons.add(grp.clone());
			}
			dupe.setTags(cons);		
		}		
		return dupe;
	}
}
