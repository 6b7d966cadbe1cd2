package de.veldavio.twiled;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

class Comm {
	/**
	 * Sent as arg1 of MSG_DISPLAY_STATE.
	 */
	final static int STATE_DISCONNECTED = 0;
	final static int STATE_CONNECTING = 1;
	final static int STATE_CONNECTED = 2;
	private Context mContext;
	private int mState;
	private final Handler mHandler;
	private CommThread mCommThread;
	
	private static final String TAG = "ECOTWILED 1x4.Com";
    private static final boolean D = BuildConfig.DEBUG;
	/**
	 * Static, so one monitor is shared by every Comm instance and its thread.
	 */
	private static final Object lock = new Object();
	
	/**
	 * r* fields hold the last reply line and w* fields a pending write, where empty means nothing
	 * to send; run() resets them all at the start of each session.
	 */
	private volatile String rInfo;
	private volatile String wInfo;
	private volatile String rConfig;
	private volatile String wConfig;
	private volatile String[] rSchedule;
	private volatile String[] wSchedule;
	private volatile String rExpert;
	private volatile String wExpert;
	private volatile String rExpertWeather;
	private volatile String wExpertWeather;
	private volatile String rChart;
	private volatile String wCommand;
	private boolean forceReload;

	/**
	 * The loop checks the flag once per pass, so a full re-read starts within one pass of about 20
	 * ms plus I/O.
	 */
	void refresh() {
		synchronized (lock) {
			forceReload = true;
		}
	}
	
	Comm(Handler handler, Context context) {
		mHandler = handler;
		mContext = context;
		mState = STATE_DISCONNECTED;
		// mCommThread is still null here, so the posted bundle carries neither address nor toast.
		sendMessage("");
	}
	
	/**
	 * A running thread is reused: reconnect closes its socket, the session ends, and the outer
	 * loop in run() connects again to the new address. A thread that has stopped is dropped and
	 * replaced.
	 */
	synchronized void connect(String address) {
		if (mCommThread != null) {
			if (mCommThread.running) {
				mCommThread.reconnect(address);
				return;
			}
			else
				disconnect();
		}
		
	    mCommThread = new CommThread(address);
	    mCommThread.start();
	}

	/**
	 * Clearing running stops every loop in run(), and closing the socket makes a blocked read fail
	 * so the thread can reach that check.
	 */
	synchronized void disconnect() {
		if (mCommThread != null) {
			mCommThread.running = false;
			mCommThread.disconnect();
			mCommThread = null;
		}
	}
	
	String getAddress() {
		if (mState == Comm.STATE_DISCONNECTED)
			return "";
		else if (mCommThread == null)
			return "";
		else
			return mCommThread.getAddress();
	}

	/**
	 * Synchronized on this Comm, the same monitor that connect and disconnect hold, so mCommThread
	 * cannot change between the null check and its use.
	 */
	private synchronized void sendMessage(String toast) {
		Message msg = mHandler.obtainMessage(TWILED.MSG_DISPLAY_STATE);

		msg.arg1 = mState;
		Bundle bundle = new Bundle();
		if (mCommThread != null) {
			bundle.putString(TWILED.DEVICE_ADDRESS, mCommThread.getAddress());
			bundle.putString(TWILED.TOAST, toast);
		}
		msg.setData(bundle);

		mHandler.sendMessage(msg);
	}

	/**
	 * rInfo is stored before MSG_DISPLAY_INFO is posted, so parsing on that message sees the new
	 * reply.
	 */
	void getInfo() {
        synchronized(lock) {
        	TWILED.info.setString(rInfo);
        }
	}
	
	/**
	 * Overwrites any value not yet sent; WriteInfo sends it on the next pass, but only once rInfo
	 * holds a reply.
	 */
	void setInfo(boolean t, boolean c, boolean l) {
        synchronized(lock) {
        	wInfo = TWILED.info.getString(t, c, l);
        }
	}
    
	void getConfig() {
        synchronized(lock) {
        	TWILED.config.setString(rConfig);
        }
	}
    
	void setConfig() {
        synchronized(lock) {
        	wConfig = TWILED.config.getString();
        }
	}
    
	void getScheduleArray() {
        synchronized(lock) {
        	TWILED.scheduleArray.clear();
        	for (String s : rSchedule)
            	TWILED.scheduleArray.setString(s);
        }
	}
    
	/**
	 * Positions past the current wSchedule length are ignored, e.g. before ReadSchedule runs it
	 * has length 0. The queued slot is only sent on the 25th pass.
	 */
	void setDataArray(int position) {
        synchronized(lock) {
            if (position < wSchedule.length)
            	wSchedule[position] = TWILED.scheduleArray.scheduleArray.get(position).getString();
        }
	}
    
	void getExpert() {
        synchronized(lock) {
        	TWILED.expert.setString(rExpert);
        }
	}
    
	void setExpert() {
        synchronized(lock) {
        	wExpert = TWILED.expert.getString();
        }
	}

	void getExpertWeather() {
        synchronized(lock) {
        	TWILED.expertWeather.setString(rExpertWeather);
        }
	}
    
	void setExpertWeather() {
        synchronized(lock) {
        	wExpertWeather = TWILED.expertWeather.getString();
        }
	}
    
	void getChart() {
        synchronized(lock) {
        	TWILED.chart.setString(rChart);
        }
	}
    
	/**
	 * WriteCommand runs only every 25th pass, so a command can wait up to 25 passes.
	 */
	void setCommand(int command) {
        synchronized(lock) {
    		wCommand = tCommand.getString(command);
    	}
	}


	private class CommThread extends Thread {
		/**
		 * The well-known Serial Port Profile service UUID.
		 */
		private final UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
		private BluetoothSocket mSocket;
		private BluetoothDevice mDevice;
		private OutputStream mOut;
		private InputStream mIn;
		private String mAddress;
		
		/**
		 * Volatile because Comm.connect and Comm.disconnect change it from another thread.
		 */
		volatile boolean running = true;

		CommThread(String address) {
			mAddress = address;
		}
		
		/**
		 * Does not stop the thread: the failed read or closed socket ends the current session, and
		 * since running stays true a new session opens with this address.
		 */
		void reconnect(String address) {
			mAddress = address;
			disconnect();
		}

		/**
		 * On failure the socket is closed, so the isConnected check in run() ends the session.
		 * getBytes uses the platform default charset.
		 */
		private void writeLn(String s) {
			byte[] out = (s + "\n").getBytes();
			try {
				mOut.write(out);
			}
			catch (IOException e) {
				Log.e(TAG, "mOut.write() failed!", e);
				try {
					mSocket.close();
				}
				catch (IOException f) {
					Log.e(TAG, "mSocket.close() failed!", f);
				}
			}
		}
		
		// reads until a line feed; the line feed is not returned
		private String readLn() {
			// A line may be at most 1024 bytes including the LF, read in chunks of up to 128.
			byte[] in = new byte[1024];
			int offset = 0;
			int bytes;
			String s;

			try {
				do {
					// E.g. offset 1000 gives room 24; at offset 1024 room is 0 and the line is
					// rejected.
					int room = Math.min(128, in.length - offset);
					if (room <= 0)
						throw new IOException("line exceeds buffer");
					bytes = mIn.read(in, offset, room);
					if (bytes < 0)
						throw new IOException("end of stream");
					offset += bytes;
				} while ((offset <= 0) || (in[offset - 1] != 10));
				// Only the final LF is dropped; any other trailing character stays in the string.
				s = new String(in, 0, offset - 1);
			}
			catch (IOException e) {
				Log.e(TAG, "mIn.read() failed!", e);
				try {
					mSocket.close();
				}
				catch (IOException f) {
					Log.e(TAG, "mSocket.close() failed!", f);
				}
				// Callers treat an empty string as no reply.
				s = "";
			}
			
			return s;
		}
		
		private void ReadInfo() {
			// Requests are two uppercase hex digits, e.g. 0x81 is sent as "81". A successful reply
			// is posted to the handler with MSG_DISPLAY_INFO.
			writeLn(String.format("%02X", tInfo.ReportID));
			String s = readLn();
			if (!s.isEmpty()) {
				synchronized(lock) {
					rInfo = s;
				}
				Message msg = mHandler.obtainMessage();
				msg.what = TWILED.MSG_DISPLAY_INFO;
				mHandler.sendMessage(msg);
			}
		}

		/**
		 * Nothing is sent until rInfo holds a reply. wInfo is taken and cleared under the lock, so
		 * a set during the write stays queued for the next pass. Reading the reply keeps the next
		 * request from receiving it.
		 */
		private void WriteInfo() {
			String s;
			synchronized(lock) {
				if (rInfo.isEmpty())
					return;
				if (wInfo.isEmpty())
					return;
				s = wInfo;
				wInfo = "";
			}
			writeLn(s);
			readLn();
		}

		private void ReadConfig() {
			writeLn(String.format("%02X", tConfig.ReportID));
			String s = readLn();
			if (!s.isEmpty()) {
				synchronized(lock) {
					rConfig = s;
				}
				Message msg = mHandler.obtainMessage();
				msg.what = TWILED.MSG_DISPLAY_CONFIG;
				mHandler.sendMessage(msg);
			}
		}

		private void WriteConfig() {
			String s;
			synchronized(lock) {
				if (rConfig.isEmpty())
					return;
				if (wConfig.isEmpty())
					return;
				s = wConfig;
				wConfig = "";
			}
			writeLn(s);
			readLn();
		}

		private void ReadSchedule(int countSchedule) {
			// Both arrays are replaced first, under the lock that setDataArray takes. If a reply is
			// empty the remaining entries stay null and MSG_DISPLAY_SCHEDULEARRAY is not sent.
			synchronized(lock) {
				rSchedule = new String[countSchedule];
				wSchedule = new String[countSchedule];
			}
			String s; 
			
			for (int i = 0; i < countSchedule; i++) {
				writeLn(String.format("%02X", tSchedule.ReportID));
				s = readLn();
				if (s.isEmpty())
					return;
				synchronized(lock) {
					rSchedule[i] = s;
				}
			}
			Message msg = mHandler.obtainMessage();
			msg.what = TWILED.MSG_DISPLAY_SCHEDULEARRAY;
			mHandler.sendMessage(msg);
		}

		/**
		 * Slots without a read reply or a pending value are skipped; the loop stops when
		 * countSchedule exceeds wSchedule's length.
		 */
		private void WriteSchedule(int countSchedule) {
			for (int i = 0; i < countSchedule; i++) {
				String s;
				synchronized (lock) {
					if (i >= wSchedule.length)
						return;
					if (rSchedule[i] == null)
						continue;
					if (rSchedule[i].isEmpty())
						continue;
					if (wSchedule[i] == null)
						continue;
					if (wSchedule[i].isEmpty())
						continue;
					s = wSchedule[i];
					wSchedule[i] = "";
				}
				writeLn(s);
				readLn();
			}
		}

		private void ReadExpert() {
			writeLn(String.format("%02X", tExpert.ReportID));
			String s = readLn();
			if (!s.isEmpty()) {
				synchronized(lock) {
					rExpert = s;
				}
				Message msg = mHandler.obtainMessage();
				msg.what = TWILED.MSG_DISPLAY_EXPERT;
				mHandler.sendMessage(msg);
			}
		}

		private void WriteExpert() {
			String s;
			synchronized(lock) {
				if (rExpert.isEmpty())
					return;
				if (wExpert.isEmpty())
					return;
				s = wExpert;
				wExpert = "";
			}
			writeLn(s);
			readLn();
		}

		private void ReadExpertWeather() {
			writeLn(String.format("%02X", tExpertWeather.ReportID));
			String s = readLn();
			if (!s.isEmpty()) {
				synchronized(lock) {
					rExpertWeather = s;
				}
				Message msg = mHandler.obtainMessage();
				msg.what = TWILED.MSG_DISPLAY_EXPERTWEATHER;
				mHandler.sendMessage(msg);
			}
		}

		private void WriteExpertWeather() {
			String s;
			synchronized(lock) {
				if (rExpertWeather.isEmpty())
					return;
				if (wExpertWeather.isEmpty())
					return;
				s = wExpertWeather;
				wExpertWeather = "";
			}
			writeLn(s);
			readLn();
		}

		private void ReadChart() {
			String s; 
			writeLn(String.format("%02X", tChart.ReportID));
			s = readLn();
			if (!s.isEmpty()) {
				synchronized(lock) {
					rChart = s;
				}
				Message msg = mHandler.obtainMessage();
				msg.what = TWILED.MSG_DISPLAY_CHART;
				mHandler.sendMessage(msg);
			}
		}

		/**
		 * Unlike the other writes, this needs no earlier read.
		 */
		private void WriteCommand() {
			String s;
			synchronized(lock) {
				if (wCommand.isEmpty())
					return;
				s = wCommand;
				wCommand = "";
			}
			writeLn(s);
			readLn();
		}
		
		/**
		 * Closing the socket also ends its streams, so mIn and mOut are not closed separately.
		 */
		private void disconnect() {
			if (mSocket != null) {
				try {
					mSocket.close();
				}
				catch (IOException e) {
					Log.e(TAG, "mSocket.close() failed!", e);
				}
			}
		}
		
		@Override
		public void run() {
			BluetoothAdapter btAdapter;

			int countSchedule;
			int cycle;
			String s;
			
			// Each pass is one session; the resets drop data and pending writes from the previous
			// device.
			while (running) {
				rInfo = "";
				wInfo = "";
				rConfig = "";
				wConfig = "";
				rSchedule = new String[0];
				wSchedule = new String[0];
				rExpert = "";
				wExpert = "";
				rExpertWeather = "";
				wExpertWeather = "";
				rChart = "";
				wCommand = "";

				mState = STATE_CONNECTING;
				sendMessage(String.format(mContext.getString(R.string.msg_connectingto), mAddress));
				// retries reaches 6 only after five failed attempts; running is then cleared and
				// the check below returns. Attempts 2 to 5 first wait 1 s in 100 ms steps,
				// checking running.
				int retries = 0;
				while (true) {
					if (++retries > 5) {
						running = false;
						mState = STATE_DISCONNECTED;
						sendMessage(mContext.getString(R.string.msg_noconnection));
					}
					
					// Closes the socket left by a failed attempt or the previous session.
					if (mSocket != null) {
						try {
							mSocket.close();
						} catch (IOException e) {
						}
					}

					if (!running) 
						return;

					if (retries > 1) {
						for (int i = 0; i < 10; i++) {
							try {
								Thread.sleep(100);
								if (!running)
									return;
							} catch (Exception e) {
							}
						}
					}
					
					if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
						BluetoothAdapter.getDefaultAdapter().enable();
						
					btAdapter = BluetoothAdapter.getDefaultAdapter();
					btAdapter.cancelDiscovery();
	
					// A closed socket cannot connect again, so every attempt gets a new one.
					mDevice = btAdapter.getRemoteDevice(mAddress);
					try {
						mSocket = mDevice.createRfcommSocketToServiceRecord(UUID_SPP);
					} catch (IOException e) {
						sendMessage("mDevice.createRfcommSocketToServiceRecord() failed: " + e.getMessage());
						Log.e(TAG,"mDevice.createRfcommSocketToServiceRecord() failed!", e);
						continue;
					}
					try {
						mIn = mSocket.getInputStream();
						mOut = mSocket.getOutputStream();
					} catch (IOException e) {
						sendMessage("mSocket.get*Stream() failed: " + e.getMessage());
						Log.e(TAG,"mSocket.get*Stream() failed!", e);
						continue;
					}

					try {
						mSocket.connect();
					} catch (IOException e) {
						Log.e(TAG,"mSocket.connect() failed!", e);
						continue;
					}

					// request device identification
					writeLn(String.format("%02X", tDevice.ReportID));
					// Any failed identity check ends the thread for good, unlike a lost
					// connection, which only starts a new session.
					s = readLn();
					tDevice device = new tDevice();
					if (!device.setString(s)) {
						mState = STATE_DISCONNECTED;
						sendMessage(mContext.getString(R.string.msg_wrongdata));
						disconnect();
						running = false;
						return;
					}
					if (device.Device == BuildConfig.DEVICE_BOOTLOADER) {
						mState = STATE_DISCONNECTED;
						sendMessage(mContext.getString(R.string.msg_bootloader));
						disconnect();
						running = false;
						return;
					} else if (device.Device != BuildConfig.DEVICE_TWILED) {
						mState = STATE_DISCONNECTED;
						sendMessage(mContext.getString(R.string.msg_wronghardware));
						disconnect();
						running = false;
						return;
					} else if (device.Minor != BuildConfig.MINOR) {
						mState = STATE_DISCONNECTED;
						sendMessage(mContext.getString(R.string.msg_wrongfirmware));
						disconnect();
						running = false;
						return;
					}

					// countSchedule is set on each reload from the schedule count in the info
					// reply.
					countSchedule = 0;
					cycle = 0;

					synchronized(lock) {
						forceReload = true;
					}
					
					while (running) {
						boolean reload;
						synchronized(lock) {
							reload = forceReload;
						}

						if (reload) {
							mState = STATE_CONNECTING;
							sendMessage(mContext.getString(R.string.msg_readingdata));
			
							ReadConfig();
							ReadInfo();
							
							// A private tInfo gives the schedule count without touching
							// TWILED.info, which the get* methods fill.
							final tInfo info = new tInfo();
							info.setString(rInfo);
							countSchedule = info.CountSchedule;
							
							ReadSchedule(countSchedule);
							
							ReadExpert();
							ReadExpertWeather();
							ReadChart();
							
							mState = STATE_CONNECTED;
							sendMessage("");
							synchronized(lock) {
								forceReload = false;
							}
						}
						
						WriteConfig();
						WriteInfo();

						// less frequent writes and refreshes every 25th cycle
						if (++cycle == 25) {
							cycle = 0;
							WriteSchedule(countSchedule);
							WriteExpert();
							WriteExpertWeather();
							WriteCommand();
							// These reads post their messages again, so the UI re-parses info and
							// config about every 25 passes.
							ReadInfo();
							ReadConfig();
						}
						
						try {
							Thread.sleep(20);
						} catch (Exception e) {
						}
						
						// writeLn and readLn close the socket on failure, which ends up here; the
						// break below also leaves the retry loop, so if running is still set a new
						// session starts with a fresh retry count.
						if (!mSocket.isConnected()) {
							break;
						}
					}
					break;
				}
			}

			// Reached once running is false, whether cleared by disconnect or by the retry limit.
			mState = STATE_DISCONNECTED;
			sendMessage(mContext.getString(R.string.msg_disconnected));
			disconnect();
			running = false;
		}

		public String getAddress() {
			return mAddress;
		}
	}
}
