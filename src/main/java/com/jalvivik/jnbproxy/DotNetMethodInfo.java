package com.jalvivik.jnbproxy;

import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;

public class DotNetMethodInfo implements MessageKeys {
	
	public String methodName; // name of the method
	public String returnClass; // class name of the return value
	public String[] paramClasses; // qualified class names of param types
	public String[] paramNames; // names of params
	public String[] bridgeTargets;
	public boolean isStatic = false; // whether method is static or not
	public boolean isPublic = false; // whether method is public or not
	public boolean isAbstract = false; //whether method is abstract or not
	public boolean isFinal = false; // whether method is final or not
	public boolean isSpecialName = false; //whether name of the method is special (property setter, getter, etc)
	public boolean hasRefOrOutParams = false; // whether method params are passed by "ref" or "out" or not
	public boolean[] refOrOutParams = null; // which params are passed using ref|out (true or false)
	public String[] modifiers; // method modifiers such as public, static, etc...

	public DotNetMethodInfo(
		String[] methodDecl,
		String[] paramTypes,
		String[] modifiers,
		String[] paramNms,
		String[] bridgeNames)
		throws DotNetMemberParseException {

		// methodDecl[0] must be 'method'. Ignore other elements
		if (!methodDecl[0].equals("method")) {// JN1_RESOURCE
			throw new DotNetMemberParseException(Messages.getString("DOTNETMETHODINFO_CONSTRUCTOR_1"));// JN1_RESOURCE
		}

		// save names and parameter information
		methodName = methodDecl[1];
		returnClass = methodDecl[2];
		paramClasses = paramTypes;
		paramNames = paramNms;
		bridgeTargets = bridgeNames;
		this.modifiers = modifiers;
		
		// init the array marking which parameters are passed by "ref" or "out"
		this.refOrOutParams = new boolean[this.paramClasses.length];
		
		// look for modifiers 'static', 'public', 'final' or 'specialName'
		for(int i = 0; i < modifiers.length; i++){
			// Matches are exact and case-sensitive. Unknown modifiers are ignored, and isAbstract
			// is not set here.
			if(modifiers[i].equals("specialName")){//JN1_RESOURCE
				this.isSpecialName = true;
			}
			else if(modifiers[i].equals("public")){ // JN1_RESOURCE
				this.isPublic = true;
			}
			else if(modifiers[i].equals("static")){ // JN1_RESOURCE
				this.isStatic = true;
			}
			else if(modifiers[i].equals("final")){ // JN1_RESOURCE
				this.isFinal = true;
			}
		}

		// note whether the return type or any parameter is passed by "ref" or "out"
		if (returnClass.indexOf('&') != -1) {
			hasRefOrOutParams = true;
		} 
		for (int i = 0; i < this.paramClasses.length; i++) {
			if (this.paramClasses[i].indexOf('&') != -1) {
				hasRefOrOutParams = true;
				refOrOutParams[i] = true;
			}
			else
				refOrOutParams[i] = false;
		}
	}
	
	// can this method be generated
	public boolean isGeneratable() {
		// Always true. By-reference parameters are recorded in refOrOutParams instead of excluding
		// the method.
		return true;
	}
	
}
