package com.jalvivik.jnbproxy;

import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;

public class DotNetConstructorInfo implements MessageKeys {

	public String[] paramClasses; // qualified class names of param types
	public String[] paramNames; // names of params
	public boolean isPublic = false; // whether constr is public or not
	public boolean isDefault; // default constructor
	
	/**
	 * methodDecl[0] must be "constructor". The parameter arrays are stored as given, and modifiers
	 * must be non-null.
	 */
	public DotNetConstructorInfo(
		String[] methodDecl,
		String[] paramTypes,
		String[] modifiers,
		String[] paramNms)
		throws DotNetMemberParseException {

		// methodDecl[0] must be 'constructor'. Ignore other elements
		if (!methodDecl[0].equals("constructor")) {// JN1_RESOURCE
			throw new DotNetMemberParseException(Messages.getString("DOTNETCONSTRUCTORINFO_CONSTRUCTOR_1"));// JN1_RESOURCE
		}

		// save names and parameter information
		paramClasses = paramTypes;
		paramNames = paramNms;
		
		// look for modifier 'public'
		for(int i = 0; i < modifiers.length; i++){
			if(modifiers[i].equals("public")){ // JN1_RESOURCE
				this.isPublic = true;
			}
		}
	}

	// can this constructor be generated (ref or out parameters can't be handled)
	public boolean isGeneratable() {
		// scan the parameter list -- can't deal with ref or out parameters
		for (int i = 0; i < this.paramClasses.length; i++) {
			// A '&' in the type name marks a ref or out parameter. One such parameter makes the
			// constructor not generatable.
			if (this.paramClasses[i].indexOf('&') != -1) {
				return false;
			}
		}
		return true;
	}

}
