/*
 * Serializable, cloneable node of a section tree that holds text, page and offset positions,
 * indent, level and order values, visibility and done flags, and a lazily created list of child
 * sections. isTreeDone checks completion one level deep. equals matches identifiers exactly or
 * after Utilities.normalizeNumber, and toStringList exposes the identifier.
 */
package com.velsalin.rolo.model;

import com.velsalin.rolo.util.Utilities;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class Section implements Serializable, Cloneable
{
	private String key;
	private boolean visible = false;
	private String identifier;
	private String title;
	private String value;
	private String name;
	private int pageNumber;
	private long offset = 0;
	private int indent = 0;
	private int level = 0;
	private int order = 0;
	private boolean done = false;
	private String heading;
	private ArrayList<Section> children;
	private String content;
	
	
	public String getHeading() {
		return heading;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	
	public void setOffset(long offset) {
		this.offset = offset;
	}

	/**
	 * The list is created on first use, so getChildren returns null until a child is added; null
	 * children are accepted.
	 */
	public void addChild(Section child) {
		if(children == null) this.children = new ArrayList<Section>(0);
		if(children != null) { 
			this.children.add(child);
		}
	}
	
	
	public void setHeading(String heading) {
		this.heading = heading;
	}


	public void setVisible(boolean visible) {
		this.visible = visible;
	}


	
	public String getContent() {
		return content;
	}


	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	
	public void setContent(String content) {
		this.content = content;
	}


	public void setDone(boolean done) {
		this.done = done;
	}


	public String getTitle() {
		return title;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	
	public void setTitle(String title) {
		this.title = title;
	}


	
	public long getOffset() {
		return offset;
	}


	public void setIndent(int indent) {
		this.indent = indent;
	}

	public void setName(String name) {
		this.name = name;
	}


	public int getLevel() {
		return level;
	}


	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}


	
	public boolean isVisible() {
		return visible;
	}


	public void setKey(String key) {
		this.key = key;
	}


	
	public void setValue(String value) {
		this.value = value;
	}


	public int getPageNumber() {
		return pageNumber;
	}
	public int getOrder() {
		return order;
	}

	public int getIndent() {
		return indent;
	}

	public String getName() {
		return name;
	}
	
	public String getIdentifier() {
		return identifier;
	}
	
	public String getKey() {
		return key;
	}
	
	public String getValue() {
		return value;
	}

	public boolean isDone() {
		return done;
	}

	/**
	 * Looks at this node and its direct children only. A done section with one child that is not
	 * done returns false, while a grandchild that is not done has no effect because children are
	 * tested with isDone, not isTreeDone.
	 */
	public boolean isTreeDone() {
		if(this.done == false) return false;
		if(children == null||(children != null && children.size() == 0)) { 
			return true;
		}
		Iterator iter = this.children.iterator();
		Section eval = null;
		while(iter.hasNext()) { 
			eval = (Section)iter.next();
			if(eval.isDone() == false) { 
				return false;
			}
		}
		return true;
	}
	

	public ArrayList<String> toStringList() {
		ArrayList<String> list = new ArrayList<String>();
		if(!Utilities.isEmpty(this.getIdentifier())) { 
			list.add(this.getIdentifier());
		}
		return list;
	}
	
	public ArrayList<Section> getChildren() {
		return children;
	}

	
	/**
	 * Shallow copy; the clone shares the children list with the original.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	


	@Override
	public boolean equals(Object object) {
		// instanceof is false for null, so a null argument returns false without reaching the try
		// block.
		if(object instanceof Section) { 
			Section other = (Section)object;
			try { 
				// Throws NullPointerException when the other section has no identifier; the catch
				// below then prints the trace and the method returns false.
				if(other.getIdentifier().equals(this.getIdentifier())) { 
					return true;
				}
				// Gives a second chance to identifiers that differ as text but agree once both
				// pass through Utilities.normalizeNumber; any exception raised here also ends in
				// false.
				String id1 = Utilities.normalizeNumber(this.getIdentifier());
				String id2 = Utilities.normalizeNumber(other.getIdentifier());
				if(id1.equals(id2)) { 
					return true;
				}
			} catch(Exception e) { 
				e.printStackTrace();
			}
		}
		return false;
		
	}
}
