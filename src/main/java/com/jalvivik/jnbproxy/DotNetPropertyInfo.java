package com.jalvivik.jnbproxy;

import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;

public class DotNetPropertyInfo implements MessageKeys {

	public String[] indexerClasses;
	public String[] indexerNames;
	public String propertyName; // name of the property
	public String propertyType; // class name of the property type
	public boolean hasGetMethod;
	public boolean hasSetMethod;
	public String[] modifiers;
	public boolean isPublic=false; // whether property is public or not
	public String[] bridgeTargets;

	// constructor
	public DotNetPropertyInfo(
		String[] decl,
		String[] indexerClasses,
		String[] modifiers,
		String[] indNames,
		String[] bridgeNames)
		throws DotNetMemberParseException {

		// decl[0] must be 'property'. Ignore other elements
		if (!decl[0].equals("property")) {// JN1_RESOURCE
			throw new DotNetMemberParseException(Messages.getString("DOTNETPROPERTYINFO_CONSTRUCTOR_1"));// JN1_RESOURCE
		}

		// save names and parameter information
		this.propertyName = decl[1];
		this.propertyType = decl[2];
		this.bridgeTargets = bridgeNames;

		// look for the get and set methods for the property
		if(decl[3].equalsIgnoreCase("true"))// JN1_RESOURCE
			this.hasGetMethod = true;
		else
			this.hasGetMethod = false;
		
		if(decl[4].equalsIgnoreCase("true"))// JN1_RESOURCE
			this.hasSetMethod = true;
		else
			this.hasSetMethod = false;
		
		// save indexer and modifier information
		this.indexerClasses = indexerClasses;
		this.indexerNames = indNames;
		this.modifiers = modifiers;
		
		// loop through the modifiers 
		for(int i = 0; i < this.modifiers.length; i++){
			// lookup public...
			if(this.modifiers[i].equals("public")) // JN1_RESOURCE
				this.isPublic = true;
		}

	}

	// can this property be generated (out/ref datatypes can't be handled)
	public boolean isGeneratable() {
		
		// examine the property type
		// skip out/ref datatypes 
		if (this.propertyType.indexOf('&') != -1) {
			return false;
		}
		
		// scan the indexers
		for (int i = 0; i < this.indexerClasses.length; i++) {
			// skip out/ref datatypes 
			if (this.indexerClasses[i].indexOf('&') != -1) {
				return false;
			}
		}
		return true;
	}

}
