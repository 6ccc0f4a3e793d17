/*
 * Serializable, cloneable node of a category tree that carries descriptive strings, counters and a
 * validity flag, and may own a lazily created list of child categories. Completeness is judged one
 * level deep from the valid flags, and equality rests only on the title, ignoring case. Cloning is
 * shallow, so a copy shares its children list with the original.
 */
package com.velsalin.rolo.model;

import com.velsalin.rolo.util.Utilities;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class Category implements Serializable, Cloneable
{
	
	private int count;
	private int priority = 0;
	public int getCount() {
		return count;
	}


	private String key;
	private String code;
	private String name;
	private String title;
	private String description;
	private String note;
	/**
	 * Starts false, and isComplete returns false until it is set.
	 */
	private boolean valid = false;
	private ArrayList<Category> children;
	private String slug;
	private String heading;
	int level = 0;

	public String getHeading() {
		return heading;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * The list is created on first use, so getChildren returns null for a category that never
	 * received a child; a null argument is stored as an element.
	 */
	public void addChild(Category child) {
		if(children == null) this.children = new ArrayList<Category>(0);
		if(children != null) { 
			this.children.add(child);
		}
	}
	
	
	public void setHeading(String heading) {
		this.heading = heading;
	}


	public void setValid(boolean valid) {
		this.valid = valid;
	}


	public String getSlug() {
		return slug;
	}


	public void setCount(int count) {
		this.count = count;
	}

	public void setSlug(String slug) {
		this.slug = slug;
	}


	public String getDescription() {
		return description;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setDescription(String description) {
		this.description = description;
	}


	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	

	public int getLevel() {
		return level;
	}


	public void setKey(String key) {
		this.key = key;
	}
	

	public String getTitle() {
		return title;
	}


	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Two categories are equal only when both titles are non-null and match ignoring case, so
	 * "News" equals "NEWS", while a category with a null title equals nothing, not even itself.
	 */
	@Override
	public boolean equals(Object object) {
		if(object != null && object instanceof Category) { 
			Category other = (Category)object;
			if(other.getTitle() != null && this.getTitle() != null) {
				if(other.getTitle().equalsIgnoreCase(this.getTitle())) { 
					return true;
				}
			}
		}
		return false;
	}

	public String getKey() {
		return key;
	}


	public void setCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getName() {
		return name;
	}

	public void setNote(String note) {
		this.note = note;
	}


	public int getPriority() {
		return priority;
	}
	

	public String getNote() {
		return note;
	}


	public boolean isValid() {
		return valid;
	}

	public ArrayList<Category> getChildren() {
		return children;
	}
	
	/**
	 * Checks only this node and its direct children. A valid parent with one valid and one invalid
	 * child returns false, and grandchildren are never consulted because each child is tested with
	 * isValid rather than isComplete.
	 */
	public boolean isComplete() { 
		if(!valid) return false;
		if(children == null||(children != null && children.size() == 0)) { 
			return true;
		}
		Iterator iter = this.children.iterator();
		Category eval = null;
		while(iter.hasNext()) { 
			eval = (Category)iter.next();
			if(!eval.isValid()) { 
				return false;
			}
		}
		return true;
	}
	
	public ArrayList<String> toStringList() {
		ArrayList<String> list = new ArrayList<String>();
		if(!Utilities.isEmpty(this.getTitle())) { 
			list.add(this.getTitle());
		}
		return list;
	}
}
