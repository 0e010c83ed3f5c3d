/*
 * Fetches camera video over HTTP, directly or through a SOCKS proxy, and feeds it to an MjpegView.
 * ConnectTask and ReconnectTask open a socket and pass it to sendRequest. sendRequest writes a GET
 * and scans the response headers byte by byte. It then either hands the socket's stream to the
 * view (keep-alive mode) or reads one Content-Length sized JPEG and starts the next request
 * (polling mode). Socket slots, matcher positions and retry counters are package-private fields
 * shared with those tasks and with runnables posted on this object's handlers. Results reach the
 * app only as integer codes through its listeners.
 */
package com.miravel.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;

import com.miravel.socks.ProxyConfig;
import com.miravel.wihome.R;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Locale;

public final class MjpegClient {
	String url;
	String host;
	int port;
	ProxyConfig proxyConfig;
	InputStream inputStream;
	Context context;

	int socksPort = 1080;
	/**
	 * Filled by start and used by ViewTouchListener to split the screen; both stay 0 until then.
	 */
	int screenWidth = 0;
	int screenHeight = 0;
	String proxyHost;
	String proxyUser;
	String proxyPassword;
	boolean useProxy = false;
	/**
	 * True streams the socket into the view; false makes sendRequest poll one frame per request.
	 */
	private boolean keepAlive = false;
	boolean multipart = false;
	/**
	 * Set by ConnectTask and cleared by stop and by error paths; TimeoutRunnable reports error 1
	 * only while it is set.
	 */
	boolean awaitingFrames = false;
	/**
	 * Its parity picks the socket slot in keep-alive mode and each request adds one, so the slots
	 * alternate; ConnectTask resets it to 2.
	 */
	int connectCount = 2;
	int drawnFrames = 0;
	private String username = "";
	private String password = "";
	private String path   = "";
	private DataInputStream responseStream;
	/**
	 * Primary slot; reuseSocket is the second slot, used on odd connectCount in keep-alive mode,
	 * and each slot has its own streams and writer.
	 */
	private Socket socket;
	private Socket reuseSocket;
	private InputStream reuseInputStream;
	private BufferedWriter writer;
	private OutputStream outputStream;
	private BufferedWriter reuseWriter;
	private OutputStream reuseOutputStream;
	/**
	 * Set once at construction and not reset by restart, so the 11 s rule measures from here.
	 */
	private long createdTime = System.currentTimeMillis();
	boolean running = true;
	public MjpegView mjpegView;
	/**
	 * Set only by release; afterwards start, ConnectTask and the polling retry steps make no new
	 * request.
	 */
	boolean released = false;
	ReadyListener readyListener;
	private ErrorListener errorListener;
	private ControlListener controlListener;
	private ConnectListener connectListener;
	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so this object must be
	 * built on a thread that has one.
	 */
	private Handler  handler = new Handler();
	private Runnable reconnectRunnable = new ReconnectRunnable(this);
	private Handler streamHandler = new Handler();
	private Runnable streamRunnable = new StreamRunnable(this);
	Handler frameHandler = new Handler();
	Runnable timeoutRunnable = new TimeoutRunnable(this);
	private Handler redrawHandler = new Handler();
	private Runnable redrawRunnable= new RedrawRunnable(this);
	private View.OnTouchListener touchListener   = new ViewTouchListener(this);
	private boolean reusing = false;

	private byte[] crlfBytes                   = new byte[] { 0x0d, 0x0a, 0x0d, 0x0a };
	/**
	 * A '?' matches any byte, so both HTTP/1.0 and HTTP/1.1 status lines match.
	 */
	private byte[] unauthorizedBytes           = new String("HTTP/1.? 401").getBytes();
	private byte[] forbiddenBytes               =new String("HTTP/1.? 403").getBytes();
	private byte[] okBytes                     = new String("HTTP/1.? 200").getBytes();
	private byte[] doctypeBytes                = new String("DOCTYPE").getBytes();
	private String contentLengthHeader         = new String("content-length");

	private byte[] frameBytes = null;
	/**
	 * Each index counts consecutive bytes of its pattern matched so far; sendRequest resets all of
	 * them.
	 */
	private int headerMatchIndex                = 0;
	private boolean readingLength               = false;
	private int crlfMatchIndex                  = 0;
	private int unauthMatchIndex                = 0;
	private int forbiddenMatchIndex             = 0;
	private int doctypeMatchIndex               = 0;
	private int okMatchIndex                    = 0;
	private boolean gotUnauthorized             = false;
	private boolean gotDoctype                  = false;
	private boolean gotOk                       = false;
	private boolean gotForbidden               = false;
	/**
	 * Counts reconnects after a missing or zero Content-Length; the sixth such case reports error
	 * 5 instead.
	 */
	private int cleanRetries                    = 0;
	private int reuseRetries                    = 0;

	public MjpegClient(Context context) {
		this.context = context;
	}

	/**
	 * Writes one GET on the given socket and handles the reply on the caller's thread; mjpegView
	 * must already be set.
	 */
	final void sendRequest(Socket socket, boolean connect) throws IOException {
		int socketType = -1;
		String request = "GET " + path + " HTTP/1.1\r\nHost: " + host + "\r\nConnection: keep-alive"
				+ "\r\nAccept-Encoding: identity";
		String loginString = username + ':' + password;
		// Basic auth is added only for a non-empty username; user u with password p sends the
		// Base64 of u:p.
		if (username.length() > 0 ) {
			request += "\r\nAuthorization: Basic " + Base64Encoder.encode(loginString.getBytes());
		}
		request += "\r\nCache-Control: max-age=0, must-revalidate, no-cache\r\n\r\n";

		// Keep-alive example: ConnectTask sends at count 2 on the primary slot, the 15 s reconnect
		// then sees 3 and uses reuseSocket, and the next sees 4 and replaces the primary. Without
		// keep-alive every request takes the primary slot.
		if (connect || (connectCount%2 == 0) || !keepAlive) {
			if (this.socket != null) {
				if (this.socket.isConnected()) {
					try {
						// In proxy mode without keep-alive the open socket stays open while a
						// reused request writes on it again.
						if (keepAlive || (!keepAlive && !useProxy) || !reusing) {
							this.socket.close();
							this.socket = null;
						}
					} catch (IOException ex) {}
				}
			}
		    // While reusing, the stored socket, streams and writer carry the request and the
		    // passed socket is not stored.
		    if (!reusing) {
		        this.socket = socket;
				this.socket.setReuseAddress(true);
				inputStream       = this.socket.getInputStream();
				outputStream      = this.socket.getOutputStream();
				writer            = new BufferedWriter(new OutputStreamWriter(outputStream));
			}
		    writer.write(request);
		    writer.flush();
		    socketType = 1;
		    connectCount++;
		} else {
			if (this.reuseSocket != null) {
				if (this.reuseSocket.isConnected()) {
					try {
						this.reuseSocket.close();
						this.reuseSocket = null;
					} catch (IOException ex) {}
				}
			}
			this.reuseSocket = socket;
			this.reuseSocket.setReuseAddress(true);
			reuseInputStream          = this.reuseSocket.getInputStream();
			reuseOutputStream         = this.reuseSocket.getOutputStream();
			reuseWriter               = new BufferedWriter(new OutputStreamWriter(reuseOutputStream));
			reuseWriter.write(request);
			reuseWriter.flush();
			socketType = 2;
			connectCount++;
		}

		ByteArrayOutputStream valueBuffer = new ByteArrayOutputStream();
		frameBytes = null;
		headerMatchIndex = 0;
		crlfMatchIndex = 0;
		readingLength = false;
		unauthMatchIndex = 0;
		forbiddenMatchIndex = 0;
		doctypeMatchIndex = 0;
		okMatchIndex = 0;
		gotUnauthorized = false;
		gotDoctype = false;
		gotOk = false;
		gotForbidden = false;

		// Response markers are matched byte by byte; a '?' in a pattern matches any byte.
		if (keepAlive) {
			// Single-byte reads stop right after the blank line, leaving the stream at the first
			// body byte for the view to parse.
			byte[] header = new byte[1];
			DataInputStream din = new DataInputStream((socketType == 1) ? inputStream : reuseInputStream);
			while (din.read(header) != -1) {
				if (!gotOk            && (okBytes[okMatchIndex] == header[0]            || okBytes[okMatchIndex] == "?".getBytes()[0])) {
					okMatchIndex++;

					if (okMatchIndex == okBytes.length) {
						gotOk = true;
					}
				} else {
					okMatchIndex = 0;
				}

				if (crlfBytes[crlfMatchIndex] == header[0] || crlfBytes[crlfMatchIndex] == "?".getBytes()[0]) {
					crlfMatchIndex++;

					if (crlfMatchIndex == crlfBytes.length) {
						break;
					}
				} else {
					crlfMatchIndex = 0;
				}

				if (forbiddenBytes[forbiddenMatchIndex] == header[0] || forbiddenBytes[forbiddenMatchIndex] == "?".getBytes()[0]) {
					forbiddenMatchIndex++;

					if (forbiddenMatchIndex == forbiddenBytes.length) {
						gotForbidden = true;
						break;
					}
				} else {
					forbiddenMatchIndex = 0;
				}

				if (unauthorizedBytes[unauthMatchIndex] == header[0] || unauthorizedBytes[unauthMatchIndex] == "?".getBytes()[0]) {
					unauthMatchIndex++;

					if (unauthMatchIndex == unauthorizedBytes.length) {
						gotUnauthorized = true;
						break;
					}
				} else {
					unauthMatchIndex = 0;
				}

				if (doctypeBytes[doctypeMatchIndex] == header[0] || doctypeBytes[doctypeMatchIndex] == "?".getBytes()[0]) {
					doctypeMatchIndex++;

					if (doctypeMatchIndex == doctypeBytes.length) {
						gotDoctype = true;
						break;
					}
				} else {
					doctypeMatchIndex = 0;
				}
			}

			// DOCTYPE gives error 5. A 200 without 401 or 403 hands the stream to the view. A 401
			// or 403 gives 2. Otherwise the code is -3 through a proxy or 1 directly.
			if (!gotDoctype) {
				if (!gotUnauthorized && !gotForbidden && gotOk) {
				    // Proxied responses are wrapped in ChunkedInputStream before MjpegInputStream
				    // parses frames; multipart selects its multipart mode.
				    mjpegView.setSuspended(useProxy);
					mjpegView.setStream(new MjpegInputStream(useProxy ? new ChunkedInputStream((socketType == 1) ? inputStream : reuseInputStream) : (socketType == 1) ? inputStream : reuseInputStream, multipart));
				
				if (connect) {
					postRedraw();
				}

				// After more than 11 s since createdTime with no drawn frame counted in
				// drawnFrames, give up with error 1. Otherwise a full reconnect is scheduled in 15
				// s, replacing any pending one.
				if (((System.currentTimeMillis() - createdTime) > 11000) && (drawnFrames <= 0)) {
					stop();
					notifyError(1);
				} else {
					handler.removeCallbacks(reconnectRunnable);
					handler.postDelayed(reconnectRunnable, 15000);
				}
				// Undoes the stopRequested flag that ConnectTask and ReconnectTask set before
				// connecting.
				if (mjpegView != null)
					mjpegView.stopRequested = false;
				
			}  else if (gotOk || gotUnauthorized || gotForbidden) {
				notifyError(2);
			} else if (useProxy) {
				notifyError(-3);
			} else {    			
			    notifyError(1);
			}
			} else {
				notifyError(5);
			}
		} else if (running) {
			mjpegView.stopRequested = false;

    		// With a proxy the previous stream stays open, because closing it would close the
    		// socket stream that the same-socket resend reads from.
    		if ((responseStream != null) && !useProxy) {
    			responseStream.close();
    		}

    		responseStream = new DataInputStream(inputStream);
			byte[] header = new byte[1];

			while (responseStream.read(header) != -1) {
				String character = (new String(header));
				// Collect the Content-Length value up to the carriage return.
			    if (readingLength) {
		    		if (header[0] == 0x0d) {
		    			readingLength = false;
		    		} else if (!character.equals(" ") && !character.equals(":")) {
		    			valueBuffer.write(header[0]);
		    		}
			    }

				if (!gotOk            && (okBytes[okMatchIndex] == header[0]            || okBytes[okMatchIndex] == "?".getBytes()[0])) {
					okMatchIndex++;

					if (okMatchIndex == okBytes.length) {
						gotOk = true;
					}
				} else {
					okMatchIndex = 0;
				}

				if (forbiddenBytes[forbiddenMatchIndex] == header[0] || forbiddenBytes[forbiddenMatchIndex] == "?".getBytes()[0]) {
					forbiddenMatchIndex++;

					if (forbiddenMatchIndex == forbiddenBytes.length) {
						gotForbidden = true;
						break;
					}
				} else {
					forbiddenMatchIndex = 0;
				}

				if (crlfBytes[crlfMatchIndex] == header[0] || crlfBytes[crlfMatchIndex] == "?".getBytes()[0]) {
					crlfMatchIndex++;

					if (crlfMatchIndex == crlfBytes.length) {
						break;
					}
				} else {
					crlfMatchIndex = 0;
				}

				if (unauthorizedBytes[unauthMatchIndex] == header[0] || unauthorizedBytes[unauthMatchIndex] == "?".getBytes()[0]) {
					unauthMatchIndex++;

					if (unauthMatchIndex == unauthorizedBytes.length) {
						gotUnauthorized = true;
						break;
					}
				} else {
					unauthMatchIndex = 0;
				}

				if (doctypeBytes[doctypeMatchIndex] == header[0] || doctypeBytes[doctypeMatchIndex] == "?".getBytes()[0]) {
					doctypeMatchIndex++;

					if (doctypeMatchIndex == doctypeBytes.length) {
						gotDoctype = true;
						break;
					}
				} else {
					doctypeMatchIndex = 0;
				}

				// Matches content-length case-insensitively, and after its last letter
				// readingLength collects the value. Content-Length: 5120 followed by CR leaves
				// 5120 in valueBuffer, since spaces and colons are skipped.
				if (!readingLength && new String(header).toLowerCase(Locale.getDefault()).equals(contentLengthHeader.charAt(headerMatchIndex) + "")) {
					headerMatchIndex++;

					if (headerMatchIndex == contentLengthHeader.length()) {
						readingLength = true;
					}
				} else {
					headerMatchIndex = 0;
				}
			}

			boolean fragmentOk = false;

			// Only a 200 without 401, 403 or DOCTYPE reaches frame reading.
			if (!gotDoctype && !gotUnauthorized && !gotForbidden && gotOk) {
				String lengthString = new String(valueBuffer.toByteArray());
				int length = 0;
	
				// When no digits were collected, parsing fails and length becomes 0; negative
				// values also become 0.
				try {
					length = Integer.parseInt(lengthString);
					if (length < 0) {
						length = 0;
					}
				} catch (Exception e) {
					length = 0;
				}
	
				// A zero length leaves no frame to read, so up to 5 fresh connections are tried
				// before error 5; either way this response is abandoned.
				if ((length == 0) && !released) {
					if (cleanRetries < 5) {
						cleanRetries++;
						new ReconnectTask(this).execute();
					} else {
					    notifyError(5);
					}
					return;
				} else {
					responseStream.mark(length);
	
					try {
						frameBytes = readFrame(responseStream, length);
						fragmentOk = true;
						mjpegView.setFrame(BitmapFactory.decodeStream(new ByteArrayInputStream(frameBytes)));
						
						if (connect) {
							mjpegView.stopRequested = false;
							postRedraw();
						}
					} catch (Exception ex) {
						// Direct failures end with error 1; through a proxy, reusing is cleared so
						// the next request takes a new socket.
						if (!useProxy) {
						    notifyError(1);
						    return;
						} else {
							reusing = false;
							new ReconnectTask(this).execute();
							return;
						}
					}
				}
			} else if (gotOk || gotUnauthorized || gotForbidden) {
				// A 200 whose body showed DOCTYPE passes this test and reaches the final step with
				// fragmentOk false, giving error 1.
				if (gotUnauthorized || gotForbidden) {
					notifyError(2);
					return;
				} else if (!gotOk) {
					notifyError(5);
					return;
				}
			} else if (useProxy) {
				notifyError(-3);
				return;
			} else {
				notifyError(1);
				return;
			}

			if (gotOk && !released) {
				if (fragmentOk) {
				    // Through a proxy the same socket is reused. reuseRetries values 0 to 5 each
				    // allow one nested resend, so six resends run before a fresh ReconnectTask
				    // takes over.
				    if (useProxy && (reuseRetries <= 5)) {
				        reuseRetries++;
				        reusing = true;

				        try {
							socket.setKeepAlive(true);
							sendRequest(socket, false);
						} catch (OutOfMemoryError error) {
							if (running)
								notifyError(7);
						}
						return;
				    }

					// Without a proxy, or after the resend limit, the count resets and the next
					// frame comes over a new connection.
					reuseRetries = 0;
					reusing = false;
					new ReconnectTask(this).execute();
				} else {
					// Reached when a 200 arrived without a usable frame; clearing running stops
					// later polled replies from being read.
					running = false;
					notifyError(1);
				}
			}
		}
	}

	
	/**
	 * Loops because read may return fewer bytes than asked: a 20000-byte frame takes at least
	 * three reads of at most 8192 bytes, and a stream ending early raises EOFException.
	 */
	private static byte[] readFrame(DataInputStream in, int length) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 65536));
		byte[] buffer = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			int count = in.read(buffer, 0, Math.min(buffer.length, remaining));
			if (count < 0) {
				throw new EOFException();
			}
			out.write(buffer, 0, count);
			remaining -= count;
		}
		return out.toByteArray();
	}

	/**
	 * Removing any pending run first makes calls within 500 ms collapse into one startPlayback.
	 */
	final void postRedraw() {
		redrawHandler.removeCallbacks(redrawRunnable);
		redrawHandler.postDelayed(redrawRunnable, 500);
	}

	/**
	 * Needs an Activity context: it measures the screen for touch areas, sets the video layout and
	 * touch listener, then starts ConnectTask unless released.
	 */
	public final void start() {
		DisplaySize displaySize = new DisplaySize((Activity)context);
		this.screenWidth        = displaySize.getWidth();
		this.screenHeight       = displaySize.getHeight();
		((Activity)context).setContentView(R.layout.video_mjpeg);
		((Activity)context).findViewById(R.id.container).setOnTouchListener(touchListener);
		if (!released) {
			new ConnectTask(this).execute();
		}
	}

	public final void setSocksPort(int value) {
		socksPort = value;
	}

	public final void setControlListener(ControlListener l) {
		controlListener = l;
	}

	public final void setErrorListener(ErrorListener l) {
		errorListener = l;
	}

	public final void setReadyListener(ReadyListener l) {
		readyListener = l;
	}

	public final void setConnectListener(ConnectListener l) {
		connectListener = l;
	}

	public final void setProxyHost(String s) {
		useProxy = true;
		proxyHost = s;
	}

	public final void setKeepAlive(boolean b) {
		keepAlive = b;
	}

	public final void restart() {
		stop();

	    if (mjpegView != null) {
	    	stop();

			mjpegView = null;
		}

		running = true;
		reusing = false;
		((Activity)context).setContentView(R.layout.video_mjpeg);
		((Activity)context).findViewById(R.id.container).setOnTouchListener(touchListener);
		new ConnectTask(this).execute();
	}

	/**
	 * Codes passed here include 1, 2, 5, 7 and -3, plus statuses from SocksSocket and from the
	 * view.
	 */
	public final void notifyError(int code) {
		if (errorListener != null) {
			errorListener.onError(code);
		}
	}

    public final void setProxyUser(String s) {
		proxyUser = s;
    }

	/**
	 * Cancels the reconnect and timeout timers; sockets are closed and awaitingFrames cleared only
	 * when a view exists.
	 */
	public final void stop() {
		running = false;
		handler.removeCallbacks(reconnectRunnable);
		frameHandler.removeCallbacks(timeoutRunnable);

		if (mjpegView != null)  {
			mjpegView.stopPlayback();

			if (socket != null) {
				if (socket.isConnected()) {
					try {
						socket.close();
						socket = null;
					} catch (IOException ex) {

					}
				}

				socket = null;
			}

			if (reuseSocket != null) {
				if (reuseSocket.isConnected()) {
					try {
						reuseSocket.close();
						reuseSocket = null;
					} catch (IOException ex) {

					}
				}
			}

			socket = null;
			awaitingFrames = false;
		}
	}

	public final void notifyControl(int code) {
		if (controlListener != null) {
			controlListener.onControl(code);
		}
	}

    public final void setProxyPassword(String s) {
		proxyPassword = s;
    }

    /**
     * Unlike stop, it also cancels streamRunnable, sets released and closes the sockets whether or
     * not a view exists.
     */
    public final void release() {
    	running = false;
    	handler.removeCallbacks(reconnectRunnable);
    	frameHandler.removeCallbacks(timeoutRunnable);
    	streamHandler.removeCallbacks(streamRunnable);
    	released = true;

	    if (mjpegView != null) {
			mjpegView.stopPlayback();
		}

		mjpegView = null;

		if (socket != null) {
			if (socket.isConnected()) {
    			try {
					socket.close();
					socket = null;
				} catch (IOException ex) {

				}
			}
		}

		if (reuseSocket != null) {
			if (reuseSocket.isConnected()) {
    			try {
					reuseSocket.close();
					reuseSocket = null;
				} catch (IOException ex) {

				}
			}
		}
	}

    public final void setUrl(String s) {
		url = s;
    }

    /**
     * Reports to the ConnectListener; ConnectTask calls this before the view is wired up.
     */
    public final void notifyConnect() {
    	if (connectListener != null) {
    		connectListener.onConnect();
    	}
    }

    public final void setUsername(String s) {
		username = s;
    }

    public final void enableMultipart() {
		multipart = true;
    }

    public final void setPassword(String s) {
		password = s;
    }

    public final void setPath(String s) {
		path = s;
    }

    public final boolean isProxy() {
        return useProxy;
    }
}
