package com.jalvivik.jnbcore.clientTransports;

import com.jalvivik.jnbcore.BitnessDetector;
import com.jalvivik.jnbcore.DotNetSideException;
import com.jalvivik.jnbcore.JavaSideProperties;
import com.jalvivik.jnbcore.JavaSidePropertiesException;
import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;
import com.jalvivik.jnbcore.NotImplementedException;
import com.jalvivik.jnbcore.PropertiesConstants;
import com.jalvivik.jnbcore.Utilities;
import com.jalvivik.jnbcore.server.sharedmem.SharedMemRequestHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

public class SharedMemClientTransport
	extends AbstractClientTransport
	implements PropertiesConstants, MessageKeys {

	private JavaSideProperties props;
	private ByteArrayInputStream response = null;

	private static native int dotNetInit();
	private static native int dotNetInit(int apartmentThreadingModel);
	private static native int dotNetInitAppBase(String appBase);
	private static native int dotNetInitAppBase(String appBase, int apartmentThreadingModel);
	private static native int dotNetInit(String appConfig);
	private static native int dotNetInit(String appConfig, int apartmentThreadingModel);
	private static native int dotNetInitAppBase(String appConfig, String appBase);
	private static native int dotNetInitAppBase(String appConfig, String appBase, int apartmentThreadingModel);
	private static native void setAssemblies(String[] assemblies, int data2, int data3, String data5);
	private static native byte[] dotNetCall(byte[] request);
	
	
	//First time load, called whenever this class is loaded
	static {
		String	javaEntryName = null;
		String	appConfigFile = null;
		String	appBase       = null;
		String[] binaryList   = null;

		boolean	isMultithreaded = true;
		
		//If the C# side is the startup side, get javaEntryName from 
		//SharedMemRequestHandler; javaEntryName should've been set during
		//C# side initialization.
		if ( SharedMemRequestHandler.dotNetIsMaster ) {
			javaEntryName = SharedMemRequestHandler.javaEntry;
		} else {
			//JavaSide is master, so get the name of the JNBJavaEntry binary 
			//from the properties file so we know where to find it, as well
			//as get the name of the application config file so we can do
			//the dotNetInit() call with it.
			try {
				JavaSideProperties jsp = JavaSideProperties.getInstance();
				javaEntryName		  = resolveEntry(jsp.getProperty( NSIDE_JAVAENTRY ));
				appConfigFile 		  = jsp.getProperty( NSIDE_APPCONFIG );
				appBase	= jsp.getProperty( NSIDE_APPBASE );
				binaryList            = jsp.getAssemblyList();
				String threadingModel = jsp.getProperty( NSIDE_APARTMENTTHREADINGMODEL );
				if (threadingModel != null) {
					isMultithreaded = (!(threadingModel.equalsIgnoreCase("STA")));  //More leniant to assume MTA value if STA not specified
				}
			} catch( JavaSidePropertiesException e ) {
				throw new DotNetSideException( Messages.getString( "SHAREDMEMCLIENTTRANSPORT_STATIC_1" ) );
			}
		}
		
		//Load the JNBJavaEntry native library.
		System.load( javaEntryName );
		
		//Call the JNBJavaEntry DLL's dotNetInit() function.
		int result;
		if (appConfigFile != null) {
			if (appBase != null) {
				if (isMultithreaded) {
					result = dotNetInitAppBase(appConfigFile, appBase);	//Multithreaded
				} else {
					result = dotNetInitAppBase(appConfigFile, appBase, 0); //STA
				}
			} else {
				if (isMultithreaded) {
					result = dotNetInit( appConfigFile );	//Multithreaded
				} else {
					result = dotNetInit( appConfigFile, 0 ); //STA
				}
			}
			
		} else {
			if (appBase != null) {
				if (isMultithreaded) {
					result = dotNetInitAppBase(appBase);	//Multithreaded
				} else {
					result = dotNetInitAppBase(appBase, 0); //STA
				} 
			} else {
				//Use default App Base directory
				if (isMultithreaded) {
					result = dotNetInit( );	//Multithreaded
				} else {
					result = dotNetInit(0); //STA
				}
			}
		}
		if( result == -1 ) {
			throw new DotNetSideException( Messages.getString( "SHAREDMEMCLIENTTRANSPORT_STATIC_2" ) );
		}
		
		 
		int data2 = Utilities.getData2();
		
		int	data3 = 0;
		data3 = Utilities.getData3();
		String  data5 = "";
		data5 = Utilities.getData5();
		
		if (binaryList == null) {
			binaryList = new String[0];
		}
		
		//Call this to tell dll what assemblies to look for
		setAssemblies(binaryList, data2, data3, data5 );
	}
	
	public static String resolveEntry(String path) {
		if (path == null) {
			return path;
		}
		File theFile = new File(path);
		if (theFile.exists() && (theFile.isDirectory())) {
			String dllName;
			if (BitnessDetector.is32bit()) {
				dllName = "JNBJavaEntry_x86.dll";
				theFile = new File(theFile, dllName);
			} else {
				dllName = "JNBJavaEntry_x64.dll";
				theFile = new File(theFile, dllName);
			}
		} else {
			return path;
		}
		return theFile.getPath();
	
	}
	/**
	 * @see ClientTransport#isSocketBased()
	 */
	public boolean isSocketBased() {
		return false;
	}

	/**
	 * Constructor.
	 *
	 * @throws JavaSidePropertiesException could not properly initialize the JavaSideProperties
	 */
	public SharedMemClientTransport() throws JavaSidePropertiesException {
		super();

	}

	/**
	 * @see ClientTransport#sendRequest(ByteArrayOutputStream, String)
	 */
	public void sendRequest(ByteArrayOutputStream request,String debugInformation)
		throws ClientTransportException {

		byte[] bytes = dotNetCall(request.toByteArray());
		
		response = new ByteArrayInputStream(bytes);
	
	}

	/**
	 * @see ClientTransport#getResponse()
	 */
	public ByteArrayInputStream getResponse() throws ClientTransportException {
		return response;
	}

	public void dontCompress() {
		throw new NotImplementedException();
	}

}
