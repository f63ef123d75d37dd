/*
 * Models one node of a tree of xlink definitions built from SAX attributes: the root takes its
 * name from "groupname", each child from "xlink:label". Each node registers itself with its parent
 * as it is built, so the parent's childDocs and context maps fill as children are created.
 * Children share the root and inherit the parent's base when they declare none, and toString walks
 * the tree recursively.
 */
package com.zallador.nl.xlink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xml.sax.Attributes;

/**
 * class containing definition of 
 * the xlink
 */


class XLinkDef {


	/**
	 * Turns an "#xpointer(...)" href into the document part followed by
	 * the path expression, prefixed with '/' unless it starts with '[' or '/'.
	 */
	private String normalize(String xpointer) throws INOXlinkException {
		if (xpointer == null) {
			return null;
		}
		int spos = xpointer.indexOf("#xpointer(");
		
		if (spos < 0) {
			return xpointer;
		}
		int epos =  xpointer.lastIndexOf(')');
		if (spos > epos) {
			throw new INOXlinkException("Error parsing xpointer expression (" + xpointer + ")");
		}	
		String start = xpointer.substring(0,spos);
		String end   = xpointer.substring(spos+10, epos).trim();
		if ( (end.charAt(0) != '[')  && (end.charAt(0) != '/') ){
			end = "/" + end;
		}
		return start + end;
	}
	
	/**
	 * Runs from the constructor once href is set; the config field is already assigned because
	 * field initialisers run before the constructor body.
	 */
	private void addMe() {
		if (parent == null) {
			return;
		}
			
		parent.childDocs.put(name,this);
		int spos = href.indexOf(config.getDelimiter());
		
		int epos =  href.lastIndexOf(config.getDelimiter());
		// Needs two distinct delimiter positions; the text between them becomes a parent context
		// key with an empty list.
		if (spos >= 0 && spos < epos) {
			parent.context.put(href.substring(spos+1, epos).trim(), new ArrayList());
		}
	}
			
   /**
    * The root points to itself as root, and each child copies its parent's root, so every node
    * reaches the same root.
    */
   public XLinkDef(XLinkDef parent, Attributes attributes) throws INOXlinkException {
	
			this.parent = parent;
			childDocs = new HashMap();
			context = new HashMap(); 
			if (parent != null) {
				name  = attributes.getValue("xlink:label");
				root  = parent.root;		
			} else {
				name  = attributes.getValue("groupname");
				root = this;
			}
			
			href  = normalize(attributes.getValue("xlink:href"));
			// Only children need an href; a root may have none.
			if ((href == null) && (parent != null)) {
				throw new INOXlinkException("No xlink:href for " + name);
			}
			addMe();
			base = attributes.getValue("xml:base");
			if ((base == null) && (parent != null)) {
				base = parent.base;
			}    
		insert = attributes.getValue("insert");
	}
	
	String name;
	String base;
	String href;
	String insert;
	HashMap childDocs;
	
	/**
	 * Keys are the delimited expressions found in children's hrefs, each mapped to a list.
	 */
	HashMap context;
	XLinkDef parent;
	XLinkDef root;
	INOXLinkConfig config = INOXLinkConfig.getInstance();

	public String toString() {

		String str = "Start from: " + name + "\n" +
		         "\tbase:   " + base + "\n" +
		         "\thref:   " + href + "\n"+
				 "\tinsert: " + insert + "\n";
				
		if (parent != null) {
			str+="\tparent:   " + parent.name + "\n";
		} 
		str+="\tcontext: \n";

		Iterator iter = context.keySet().iterator();
		while (iter.hasNext()) {
			str+=" \t" + iter.next() + "\n";
		}

		str+="\tchildren: \n";

		iter = childDocs.keySet().iterator();
		while (iter.hasNext()) {
			str+=childDocs.get(iter.next()).toString();
		}
		return str;
	}

}
