/*
 * Sends requests over a pooled socket as length-prefixed binary frames: a five-byte preamble whose
 * last byte is '0' for plain and '1' for compressed, then a four-byte length, then the payload.
 * Compressed frames carry the compressed length, the uncompressed length and then raw deflate
 * data. getResponse parses replies in the same layout and inflates them when the preamble says so.
 * open wraps the socket streams from the superclass; sendRequest and getResponse throw unless the
 * transport is opened.
 */
package com.jalvivik.jnbcore.clientTransports;

import com.jalvivik.jnbcore.CompressionManager;
import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;
import com.jalvivik.jnbcore.PropertiesConstants;
import com.jalvivik.jnbcore.streams.DotNetDataInputStream;
import com.jalvivik.jnbcore.streams.DotNetDataOutputStream;
import com.jalvivik.jnbcore.streams.TcpConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * TCP implementation of ClientTransport.
 */

public class TcpClientTransport
	extends AbstractClientTransport 
	implements TcpConstants, PropertiesConstants, MessageKeys {

	private DotNetDataOutputStream socketOutput;
	private DotNetDataInputStream socketInput;
	
	/**
	 * The two preambles differ only in the last byte; getResponse checks the first four bytes and
	 * switches on the fifth.
	 */
	private static final byte preamble[] = { (byte) 'J', (byte) 'N', (byte) 'B', (byte) '7', (byte) '0' };
	private static final byte preamble_compressed[] = { (byte) 'J', (byte) 'N', (byte) 'B', (byte) '7', (byte) '1' };
	
	/**
	 * Set by dontCompress; from then on this instance sends every request uncompressed, while
	 * compressed replies are still read.
	 */
	private boolean is11 = false;
	private static boolean calledIs11 = false;
	
	/**
	 * Per-instance buffer that each getResponse call reuses for the incoming preamble.
	 */
	byte[] fiveBytes = new byte[5]; 
	/**
	 * @see ClientTransport#isSocketBased()
	 */
	public boolean isSocketBased() {
		return true;
	}

	/**
	 * Opens the transport to the default dispatcher path.
	 */
	public void open(String host, int port) throws ClientTransportException {
		super.open(host, port);

		try {
			// Both wrappers sit on the socket taken by super.open, so every frame goes through
			// theSocket.
			socketInput = new DotNetDataInputStream(new DataInputStream(theSocket.getInputStream()));
			socketOutput = new DotNetDataOutputStream(new DataOutputStream(theSocket.getOutputStream()));

		} catch (IOException e) {
			throw new ClientTransportException(Messages.getString("TCPCLIENTTRANSPORT_OPEN"), e);
		}
	}

	/** Opens the transport to the given dispatcher path. */
	public void open(String host, int port, String path) throws ClientTransportException {
		super.open(host, port, path);

		try {
			socketInput = new DotNetDataInputStream(new DataInputStream(theSocket.getInputStream()));
			socketOutput = new DotNetDataOutputStream(new DataOutputStream(theSocket.getOutputStream()));

		} catch (IOException e) {
			throw new ClientTransportException(Messages.getString("TCPCLIENTTRANSPORT_OPEN"), e);
		}
	}

	/**
	 * Turns off compression of requests sent on this transport.
	 *
	 */

	public void dontCompress() {

		is11 = true;
	}
	
	/**
	 * @see ClientTransport#sendRequest(ByteArrayOutputStream, String)
	 */
	public void sendRequest(ByteArrayOutputStream request, String debugInformation)
		throws ClientTransportException {

		if (!isOpened) {
			throw new ClientTransportException(
				Messages.getString("TCPCLIENTTRANSPORT_SENDREQUEST_1"));
		}

		try {
			int byteArraySize = request.size();
			byte[] bytes = request.toByteArray();
			// Compression needs all three conditions: dontCompress not called, CompressionManager
			// allowing it, and at least 100000 bytes; a 99999-byte request always goes plain as
			// JNB70.
			boolean compress = ((!is11) && (!CompressionManager.getInstance().NoCompression()) && (byteArraySize >= 100000));
			
			//Write the 5-byte preamble, whose last byte tells whether compression is used,
			//then the 4-byte request size (preceded by the compressed size when compressing),
			//then the bytes to send.

			if (compress) {
				socketOutput.write( preamble_compressed);  //5 bytes: JNB71
			} else {
				socketOutput.write( preamble);            //5 bytes: JNB70
			}
			socketOutput.flush();
			
			if (compress) {
				

				// Level 5 with nowrap true writes raw deflate data with no zlib header or
				// checksum, matching the Inflater(true) used for responses.
				Deflater compresser = new Deflater(5, true);
				
				compresser.setInput(bytes);
				compresser.finish();
	
				
				// Starts at the input size plus 50 and doubles whenever it fills before deflate
				// finishes: a 100000-byte request starts with 100050 bytes and grows to 200100.
				// Each deflate call writes at offset cLen, so earlier output is kept.
				byte[] cdata = new byte[byteArraySize + 50];
				int cLen = 0;
				//Poorly compressible data can come out larger than the buffer: grow it until done.
				while (!compresser.finished()) {
					if (cLen == cdata.length) {
						cdata = Arrays.copyOf(cdata, cdata.length * 2);
					}
					cLen += compresser.deflate(cdata, cLen, cdata.length - cLen);
				}
				compresser.end();
	
				// The compressed length goes first and the uncompressed length second; getResponse
				// reads the two ints in that order.
				socketOutput.writeInt(cLen);
				socketOutput.flush();
				socketOutput.writeInt(byteArraySize);
				socketOutput.flush();
				socketOutput.write( cdata, 0, cLen);
				socketOutput.flush();
			} else {

				socketOutput.writeInt(byteArraySize);
				socketOutput.flush();
				socketOutput.write(bytes);
				socketOutput.flush();
			}
			
			
		} catch (IOException e) {
				throw new ClientTransportException(Messages.getString("TCPCLIENTTRANSPORT_SENDREQUEST_2"), e);
		}
	}

	/**
	 * @see ClientTransport#getResponse()
	 */
	public ByteArrayInputStream getResponse() throws ClientTransportException {

		if (!isOpened) {
			throw new ClientTransportException(
				Messages.getString("TCPCLIENTTRANSPORT_GETRESPONSE_1"));
		}

		int howMuch;
		int howMuchUncompressed;
		byte[] moredata = null;
		
		try {
		
			//Expect the 5-byte preamble JNB70 (uncompressed) or JNB71 (compressed),
			//then the 4-byte response length, then the actual bytes
			
			boolean compress = false;
			
			socketInput.read( fiveBytes);
			
			// Anything other than JNB70 or JNB71 is rejected with the same message.
			if ((fiveBytes[0] == 'J') && (fiveBytes[1] == 'N') && (fiveBytes[2] == 'B') && (fiveBytes[3] == '7') ) {
				switch (fiveBytes[4]) {
					case '1':
						compress = true;
						break;
					case '0':
						break;
					default:
						throw new ClientTransportException(
								Messages.getString("TCPCLIENTTRANSPORT_GETRESPONSE_2"));	
					
				}
			} else {
				throw new ClientTransportException(
					Messages.getString("TCPCLIENTTRANSPORT_GETRESPONSE_2"));
			
			}
			howMuchUncompressed = 0;
			
			// For a plain reply this is the body length; for a compressed one it is the compressed
			// length, and the uncompressed length follows.
			howMuch = socketInput.readInt();
			
			
			if (compress) {
				
				howMuchUncompressed =  socketInput.readInt(); //The uncompressed length
	
			}
			moredata = new byte[howMuch];

			socketInput.read(moredata);
		
			if (compress) {
				//Now decompress the bytes into a ByteArrayOutputStream
				Inflater decompresser = new Inflater(true);
				decompresser.setInput(moredata);
				
				// The uncompressed length only sets the starting capacity; output is inflated in
				// 1024-byte chunks until the inflater reaches the end of the deflate stream.
				ByteArrayOutputStream baos = new ByteArrayOutputStream(howMuchUncompressed);
				byte[] buf = new byte[1024];
				while (!decompresser.finished()) {
					int csc = decompresser.inflate(buf);
				    baos.write(buf, 0, csc);
				    
				}
				baos.close();
				
				moredata = baos.toByteArray();
				decompresser.end();
			} 
			
			return new ByteArrayInputStream(moredata);

		} catch (IOException e) {
			// I/O failures and corrupt deflate data both become a ClientTransportException with
			// the same message.
			throw new ClientTransportException(
				Messages.getString("TCPCLIENTTRANSPORT_GETRESPONSE_3"),
				e);
		} catch (DataFormatException e) {
			throw new ClientTransportException(
					Messages.getString("TCPCLIENTTRANSPORT_GETRESPONSE_3"),
					e);
		}
	}

	
}
