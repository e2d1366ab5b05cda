package com.jalvivik.jnbcore;

/**
 * This class is the peer counterpart of a .NET exception class. It is used internally for 
 * exception translation and you should never have to worry about it. 
 * 
 */

public class DotNetClassNotFoundException extends DotNetObjectBase {
	
    /**
     * The name of the .NET class corresponding to this Java class. 
     */

    private final String dotNetType = "com.jalvivik.jnbcore.DotNetClassNotFoundException";
    
    
    /**
     * Protected constructor to make the object
     * @param marker the internal constructor marker
     * @param objID The objID corresponding to this instance on the .NET side. 
     */
        
        protected DotNetClassNotFoundException(InternalConstructorMarker marker, String objID) {
            // Both constructors only bind this proxy to an existing .NET object identified by
            // objID.
            super(marker, objID);
      }
        
      
       /**
         * Protected constructor to make the object
         * @param marker the internal constructor marker
         * @param objID The objID corresponding to this instance on the .NET side.
         * @param refNum the reference number passed to the base class
         */

        protected DotNetClassNotFoundException(InternalConstructorMarker marker, String objID, long refNum) {
            super(marker, objID, refNum);
       }

        @Override
        public String getMessage() {
        	    String[] argTypes   = {};
        	    // The Message property takes no arguments, so empty type and value arrays are
        	    // sent.
        	    Object[] argValues  = convertArgsFromJava(argTypes,new Object[0]);
        	    
        	    try {
              // Every call asks the .NET side for Message; nothing is cached.
              return (java.lang.String)myDotNetSideProxy.getObjectInstanceProperty(theObjID, "Message", "System.String", argTypes, argValues);
          } 
          catch (com.jalvivik.jnbcore.JNBException e) {
              // The return after throwException is reached only if throwException returns without
              // throwing.
              ExceptionFactory.throwException(e, objMap);
        	      return null;
        	    }
          catch (Error e) {
              throw e;
          }
          catch (RuntimeException e) {
              throw e;
          }
        }
        
        
        @Override
        public void printStackTrace() {
        	    String[] argTypes   = {};
        	    Object[] argValues  = convertArgsFromJava(argTypes,new Object[0]);
        	    String theValue;
        	    
        	    try {
              // Prints the .NET StackTrace property to System.out, not a Java stack trace to
              // System.err.
              theValue = (String)convertObjToJava(myDotNetSideProxy.getObjectInstanceProperty(theObjID, "StackTrace", "System.String", argTypes, argValues), "Ljava.lang.String;");
          } 
          catch (com.jalvivik.jnbcore.JNBException e) {
              ExceptionFactory.throwException(e, objMap);
        	      return;
        	    }
          catch (Error e) {
              throw e;
          }
          catch (RuntimeException e) {
              throw e;
          }
          System.out.println(theValue);      
        }
        
        @Override
        public String toString() {
        	    // Calls getMessage, so building the string needs the .NET side and fails when that
        	    // call fails.
        	    return "com.jalvivik.jnbcore.DotNetClassNotFoundException: " + this.getMessage();
        }        
}
