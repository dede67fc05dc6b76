import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.applet.Applet;
import java.io.File;
import java.io.FileInputStream;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class RPApplet extends Applet implements Runnable {
	
	boolean debug = false; // Debugging switch
	public static boolean loaded;
	
	// Initial declarations
    volatile Thread thread = null;
    
    JSObject window;

	NativeAudio audio;
	DllDownloader helper = null;
	DataUploader uploader = null;
	StreamPlayer player = null;

	AppletSettings settings;
	
	// Working parameters
    private File file;
    private FileInputStream fileStream;
    private boolean fileIoGranted;
    private boolean netIoGranted;
    private boolean audioLoadFailed;
    private boolean settingsError;
	private boolean recordingEnabled;
	
	// Live clock display values
	private int minutes;
	private int seconds;
    
    public void init() {
	
		if (debug) System.out.println(decodeString("")); // DEBUGGING: Check for entry here
		// Request file permission
		try {
			if (Class.forName(decodeString("")) != null)
				PolicyEngine.assertPermission(PermissionID.FILEIO);
		} catch (Throwable e) {}
		
    	// Create a javascript object so this applet can call javascript functions
    	try {
    		window = JSObject.getWindow(this);
    	} catch (JSException jse) {
    		jse.printStackTrace();
			if (debug) System.out.println(decodeString("")); // DEBUGGING: Check for entry here
    	}
    	
        // Create the applet settings
		settings = new AppletSettings(this);
		
		if (settings.localPage && settings.dllMissing) {
			report(settings.labelInstallFailed);
		} else {
			settings.setHTMLParameters();
			// Alert user to each error when applicable
			if (settings.sessionMissing) {
				settings.errorReported = true;
				report(settings.labelNoSession);
			}	
			if (settings.timeInvalid) {
				settings.errorReported = true;
				report(settings.labelBadTimeLimit);
			}	
			if (settings.colorMissing) {
				settings.errorReported = true;
				report(settings.labelBadColor);
			}	
			if (settings.timeDisabled) {
				settings.errorReported = true;
				report(settings.labelNoRecordingTime);
			}	
			// Finish initializing only when no error was reported
			if (!settings.errorReported) {
				
				setBackground(settings.backgroundColor);
				audio = new NativeAudio(this);
				helper = new DllDownloader(this);
				
			}
		}
    }
    
    public void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void stop() {
        if (thread != null) {
            thread = null;
        }
    }
    
    public void destroy() {
        if (settings.dllReady) {
            thread = null;
            audio.delete16k();
        }
    }
    
    public void run() {
        while (thread == Thread.currentThread()) try {
        	Thread.sleep(100);
        } catch (Exception e) {}
    }
	
    public void report(String value) {
    	try {
			window.eval(decodeString("") + value + decodeString(""));
		} catch (Exception jse) {
			jse.printStackTrace();
		} 
    }

    public void setStatus(String value) {
    	try {
			window.eval(decodeString("") + value + decodeString("")); 
		} catch (Exception jse) {
			jse.printStackTrace();
		} 
    }
    
    public void scriptSTOP() {
    	try {
			window.eval(decodeString("")); 
		} catch (Exception jse) {
			jse.printStackTrace();
		} 
    }
    
    public synchronized void setJsTimer(double[] value) {
    	// Build the clock display for the client script on each poll call from the audio object
    	String mString; String sString;
		String newTime = "";
		
		minutes = (int)(value[0]/60) % 60;
		seconds = (int)value[0] % 60;

		// Prefixes for the elapsed time
		if (minutes < 10) mString = ""; else mString = "";
		if (seconds < 10) sString = ""; else sString = "";
		if (audio.recording && !audio.playing && player == null) { 
		// Prefixes for the time limit
		String mStrm; String sStrm;
		String holdLeft; String holdTime;

		if (settings.maxMinutes < 10) {
			mStrm = ""; } else { mStrm = ""; }
			if (settings.maxSeconds < 10) { sStrm = ""; } else { sStrm = ""; }
			if (minutes == settings.maxMinutes && seconds == settings.maxSeconds) { // Stop recording when user time expires
			settings.recordedMinutes = minutes; settings.recordedSeconds = seconds;
			minutes=0; seconds=0; 
			audio.jStop();
		} else {
			holdLeft = mStrm + settings.maxMinutes + "" + sStrm + settings.maxSeconds;
			holdTime = mString + minutes + "" + sString + seconds;
			newTime = holdTime + "" + holdLeft;
			try { window.eval(decodeString("") + newTime + decodeString("") ); }
			catch (Exception jse) { }
			settings.recordedMinutes = minutes; settings.recordedSeconds = seconds;
		}
		}

		// Show the elapsed time against the last recorded time during playback or streaming
		if ((!audio.recording && audio.playing && !audio.streaming) || (!audio.recording && !audio.playing && audio.streaming)) { 
		// Prefixes for the last recorded time
		String cStrm;
		String lStrm;

		if (settings.recordedMinutes < 10) { cStrm = ""; } else { cStrm = ""; }
		if (settings.recordedSeconds < 10) { lStrm = ""; } else { lStrm = ""; }
		newTime = mString + minutes + "" + sString + seconds + "" + cStrm + settings.recordedMinutes + "" + lStrm + settings.recordedSeconds;
		try { window.eval(decodeString("") + newTime + decodeString("") ); } catch (Exception jse) { }
		}  
    }
	
	public void setJsDll(int value) {
		boolean trigger = settings.downloadFailed;
		String temp = value + "";
		if (!trigger) {
			if (value != 100) {
			// Display the download progress for the client
			
				try {
					window.eval(decodeString("") + temp + decodeString(""));
					return;
				} 
				catch (Exception jsq) {
					if (!trigger) return;
				}
			}
			try {
				window.eval(decodeString("") + settings.statusReady + decodeString(""));
			} 
			catch (Exception jsd) {}
		}
	}
	
	public boolean initDll () {
		// Initialize the native libraries for recording, playback etc.
		if(audio.new16k()) return settings.resultOk; else return settings.resultFail;
	}
	
	public boolean RECORD () {

		// Check if the dll is ready
		if (!settings.dllReady || audio == null) return settings.resultFail;

		// Check if any other operation is also running
		if (audio.recording || audio.playing || uploader != null || player != null) return settings.resultFail;
		
		// Check if the recording buffer already holds data
		if (!audio.getRecBuffer().isEmpty() && !settings.overwriteWarned) {
			settings.overwriteWarned = true;
			try {				
				// Warn client that data will be lost
				window.eval(decodeString("") + settings.labelOverwrite + decodeString("")); } catch (Exception jsq) {}
			return settings.resultOk;
		}
		
		// Clear the recording buffer to make room
		audio.emptyRecBuffer();
		// Start recording normally
		if (audio.jRecord()) {
			System.out.println(decodeString(""));
			setStatus(settings.statusRecording);
			settings.overwriteWarned = false;
			return settings.resultOk;
		} else return settings.resultFail;
	}
	
	public boolean PLAYBACK () {
		
		// Check if the dll is ready
		if (!settings.dllReady || audio == null) return settings.resultFail;
		
		// Check if any other operation is also running
		if (audio.recording || audio.playing || uploader != null || player != null) return settings.resultFail;
		
		// Check if there is anything to playback
		if (!audio.getRecBuffer().isEmpty()) {
			if (audio.jPlay()) {
				System.out.println(decodeString(""));
				setStatus(settings.statusPlaying);
				return settings.resultOk;
			} else return settings.resultFail;
		} else {
			report(settings.labelNothingToPlay);
			return settings.resultFail;
		}
	}
	
	public void PAUSE () {
		
		// Check if the dll is ready
		if (!settings.dllReady || audio == null || uploader != null) return;
		
		// Check if the audio is paused
		if (!audio.paused) {
			audio.jPause();
			setStatus(settings.statusPaused);
			if (audio.recording) System.out.println(decodeString(""));
			if (audio.playing) System.out.println(decodeString(""));
		} else if (audio.paused) {
			audio.jPause();
			if (audio.recording) {
				setStatus(settings.statusRecording);
				System.out.println(decodeString(""));
			}
			if (audio.playing) {
				setStatus(settings.statusPlaying);
				System.out.println(decodeString(""));
			}
		}
	}
    
	public boolean STOP_REC_PLAY() {
		if (debug) System.out.println(decodeString("")); // DEBUGGING: Check for entry here
		settings.overwriteWarned = false; // Reset the "press again" flag
		
		// Check if the dll is ready
		if (!settings.dllReady || audio == null || uploader != null) return settings.resultFail;
		
		// Stop all play or record operations in any case
		audio.jStop();
		
		setStatus(settings.statusStopped);
		
		if (player != null) {
			player.stopPlay();
			player = null;
		}
			
		audio.recording = false;
		audio.playing = false;
		audio.paused = false; 
		
		return settings.resultOk;
	}
	
	public boolean UPLOAD(final String filePath) {
		// Request network permission
		try {
			if (Class.forName(decodeString("")) != null)
				PolicyEngine.assertPermission(PermissionID.NETIO);
		} catch (Throwable e) {}

		// Check if the dll is ready
		if (!settings.dllReady) return settings.resultFail;
		
		// Check if any other operation is also running
		if (audio.recording || audio.playing || uploader != null || player != null) return settings.resultFail;
		
		// Check if there is anything to upload
		if (audio.getRecBuffer().isEmpty()) {
			report(settings.labelNothingToUpload);
			return settings.resultFail;
		}

		// Check that a file path was provided
		if (filePath.equals("")) {
			report(settings.labelNoFileName);
			return settings.resultFail;
		}
		
		// Validate the file path and build the upload form field
		final int caseInt = parseFilePath(filePath);
		
		if (caseInt != -1) {
			report(settings.labelBadFileName);
			return settings.resultFail;
		}
		
		// Start uploading the buffered audio!
		uploader = new DataUploader(this, audio.getRecBuffer());
		setStatus(settings.statusUploading);
		
		return settings.resultOk;
	}

	public boolean WEBPLAY(final String localFile) {
		// Request network permission
		try {
			if (Class.forName(decodeString("")) != null)
				PolicyEngine.assertPermission(PermissionID.NETIO);
		} catch (Throwable e) {}

		// Check if the dll is ready
		if (!settings.dllReady) return settings.resultFail;
		
		// Check if any other operation is also running
		if (audio.recording || audio.playing || player != null || uploader != null) return settings.resultFail;

		// Start playing the given file from the server
		if (localFile == null) {
			report(settings.labelPlayFailed);
			return settings.resultFail;
		}
		
		player = new StreamPlayer(this);
		player.startPlay(settings.sessionId, localFile);
		return settings.resultOk;
	}
	
	void resetUpload() {
		uploader = null;
		settings.statusMessage = "";
		setStatus(settings.statusReady);
		try {
			window.eval(decodeString("") + settings.statusReady + decodeString("")); } catch (Exception jsq) {}
		// Use this line to reset the file upload form
		try {
			window.eval(decodeString("") + settings.formField + decodeString("")); } catch (Exception jsq) {}
	}
	
	void failUpload() {
		uploader = null;
		settings.statusMessage = "";
		setStatus(settings.statusReady);
		try {
			window.eval(decodeString("") + settings.statusReady + decodeString("")); } catch (Exception jsq) {}
		report(settings.labelUploadFailed);
	}
	
	public boolean isExistFile(String value) {
		boolean exist = false;
		try {
			file = new File(value);
		} catch (NullPointerException npe) { System.out.println(decodeString("")); return exist;
		}
		exist = file.exists();
		return exist;
	}

	public int getFileSize(String value) {
		int size = 0;
		try {
			file = new File(value);
		} catch (NullPointerException npe) { System.out.println(decodeString("")); return size; }
		return (int) file.length();
	}

	boolean deleteFile(String value) {
		boolean removed = false;
		try {
			file = new File(value);
		} catch (NullPointerException npe) { System.out.println(decodeString("")); return removed; }
		removed = file.delete();
		return removed;
	}

	/** Returns -1 when the file path is usable and sets the upload form field, otherwise the position of the offending character. */
	private int parseFilePath(String value) {
        boolean trigger = settings.downloadFailed;
		int index = -1;
    	boolean containsKey = true;
    	boolean validFile = true;
		index = value.indexOf(settings.sessionKey);
		if (!trigger) {
			containsKey = (index != -1);
		}
		
		if (index == 0) return index;

		String fileName = "";
		
		// Split off the session key, if present
		if (containsKey) {
			fileName = value.substring(0, index);
			if (trigger) fileName = value;
		} else {
			fileName = value;
		}
		
		// Check if the file path contains a special character in it
		index = findSpecialChar(fileName);

		if (!trigger) {
			if (index != -1) return index;
			validFile = containsKey;
		} else {
			validFile = (index != 0);
		}
		
		// A path that already carries the session key is used as it is
		if (validFile) {
			settings.formField = value;
			if (!trigger) return index;
		}
		
		// Append the session key to the file path
		settings.formField = fileName + settings.sessionKey;
		
		return index;
	}

	/** Returns the index of the first special character found. */
	private int findSpecialChar(final String value) {
    	int index = -1;
		
        // Try finding these

    	if ((index = value.indexOf(92)) != -1) return index; // backslash
    	if ((index = value.indexOf(46)) != -1) return index; // .
    	if ((index = value.indexOf(44)) != -1) return index; // ,
    	if ((index = value.indexOf(47)) != -1) return index; // /
    	if ((index = value.indexOf(58)) != -1) return index; // :
    	if ((index = value.indexOf(63)) != -1) return index; // ?
    	if ((index = value.indexOf(34)) != -1) return index; // "
    	if ((index = value.indexOf(60)) != -1) return index; // <
    	if ((index = value.indexOf(62)) != -1) return index; // >
    	if ((index = value.indexOf(124)) != -1) return index; // |
    	if ((index = value.indexOf(64)) != -1) return index; // @
    	if ((index = value.indexOf(35)) != -1) return index; // #
    	if ((index = value.indexOf(37)) != -1) return index; // %
    	if ((index = value.indexOf(94)) != -1) return index; // ^
    	if ((index = value.indexOf(38)) != -1) return index; // &
    	if ((index = value.indexOf(43)) != -1) return index; // +
    	if ((index = value.indexOf(42)) != -1) return index; // *

		return index;
	}
	
	// Decoding obfuscated strings: each character is XORed with a repeating five-value key
    private static String decodeString(String theString) {
        char aChar[] = theString.toCharArray();
        int i = 0;
        while (i < aChar.length) {
            int key;
            switch (i % 5) {
                case 0: key = 125; break;
                case 1: key = 29; break;
                case 2: key = 23; break;
                case 3: key = 48; break;
                default: key = 84; break;
            }
            aChar[i] = (char)(aChar[i] ^ key);
            i++;
        }
        return new String(aChar);
    }
}
