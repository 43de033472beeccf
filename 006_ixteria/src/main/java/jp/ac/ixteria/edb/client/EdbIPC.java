/*
 * Lets one process pass a list of text lines to another running instance on the same machine over
 * a loopback socket. The listening port is published in user preferences under a node named by the
 * caller. createIPCServer binds an IPCServer and runs it on its own thread. For each connection,
 * run reads lines up to the first empty one, hands them to the IPCListener and replies with a
 * "STATUS: n" line. sendMessage looks the port up, sends its arguments and parses that reply,
 * returning -1 when no port is stored or I/O fails.
 */
package jp.ac.ixteria.edb.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.prefs.Preferences;

public class EdbIPC {
	static Preferences ipcPrefs=Preferences.userNodeForPackage(EdbIPC.class);
	static int getClientPort(String nodeName){
		Preferences prefs=ipcPrefs.node(nodeName);
		// A default of 0 means no server has registered, which sendMessage treats as unavailable.
		return prefs.getInt("PORT", 0);
	}
	static void putClientPort(String nodeName, int port){
		Preferences prefs=ipcPrefs.node(nodeName);
		prefs.putInt("PORT", port);
		try{
			// Flushing pushes the port to the backing store at once, so a separately started
			// process can read it.
			prefs.flush();
		}catch(Exception ex){
			System.err.println(ex);
		}
	}

	static final String STATUS_PREFIX="STATUS: ";

	public static int sendMessage(String nodeName, String[] args){
		int port=getClientPort(nodeName);
		if(port==0) return -1;
		int status=-1;

		try{
			Socket socket=new Socket(InetAddress.getByName(null), port);
			PrintStream sout=new PrintStream(socket.getOutputStream(),false,"UTF-8");
			BufferedReader sin=new BufferedReader(new InputStreamReader(socket.getInputStream(),"UTF-8"));

			for(int i=0;i<args.length;++i){
				// Null and empty arguments are dropped, since an empty line would end the message
				// early on the server side.
				if(args[i]==null || args[i].equals("")) continue;
				sout.println(args[i]);
			}
			// an empty line terminates the message
			sout.println("");
			// Half-closing the output ends the server's read loop while the status reply can still
			// be read.
			socket.shutdownOutput();
			String s;
			while((s=sin.readLine())!=null){
			   if(!s.startsWith(STATUS_PREFIX)) continue;
			   try{
				   status=Integer.parseInt(s.substring(STATUS_PREFIX.length()));
			   }catch(NumberFormatException nfx){}
			   break;
			};
			socket.close();

		}catch(IOException ex){
			System.err.println(ex);
			status=-1;
		}
		return status;
	}
	public interface IPCListener{
		public int ipcListenerPerformed(String[] args);
	}
	public static class IPCServer extends ServerSocket implements Runnable{
		String className;
		IPCListener listener;
		IPCServer(String ipcClassName, IPCListener ipcListener) throws IOException{
			// Port 0 requests any free port, with a backlog of 50, bound to the loopback address
			// that getByName(null) returns.
			super(0,50,InetAddress.getByName(null));
			this.className=ipcClassName;
			this.listener=ipcListener;
			Runtime.getRuntime().addShutdownHook(new Thread(new Runnable(){
				@Override
				public void run() {
					shutdown();
				}}));
		}
		@Override
		public void run() {
			// The port is stored only once the thread starts, so sendMessage sees 0 until then.
			EdbIPC.putClientPort(className, this.getLocalPort());
			System.err.println("localhost."+this.getLocalPort()+" is bound.");
			while(true){
			try{
				Socket socket = this.accept();
				if(socket==null) continue;
				try{
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),"UTF-8"));
					PrintStream out=new PrintStream(socket.getOutputStream(),false,"UTF-8");

					ArrayList<String> args=new ArrayList<String>();
					String s;
					while((s=in.readLine())!=null && !s.equals("")){
						args.add(s);
					}
					int size=args.size();
					int status=0;
					// An empty message skips the listener and replies with status 0.
					if(size>0){
						String[] sargs=new String[size];
						for(int i=0;i<size;++i) sargs[i]=args.get(i);
						status=listener.ipcListenerPerformed(sargs);
					}

					out.println(STATUS_PREFIX +status);
					socket.close();
				}catch(Exception ex){
					System.err.println(ex);
				}finally{
					try{ socket.close(); }catch(IOException ex){ System.err.println(ex); }
				}
			}catch(Exception ex){
				// accept throws once the socket is closed by shutdown, which ends the loop and
				// clears the published port.
				EdbIPC.putClientPort(className, 0);
				break;
			}
			}
		}
		void shutdown(){
			try {
				super.close();
			} catch (IOException e) {
				System.err.println(e);
			}
			EdbIPC.putClientPort(className, 0);
		}
	}

	public static IPCServer createIPCServer(String ipcClassName, IPCListener ipcListener){
		IPCServer server=null;
		try {
			server=new IPCServer(ipcClassName, ipcListener);
		} catch (IOException ex) {
			System.err.println(ex);
		}
		if(server!=null) (new Thread(server)).start();
		return server;
	}
}
