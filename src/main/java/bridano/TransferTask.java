/*
 * Holds one file transfer's ids, size, kind, state and progress, along with the reader or writer,
 * SOCKS5 connection and buffer it opens. One constructor sets kind 2 with a given size and id; the
 * other sets kind 1 with the local file's size and a generated id. Both start in state 1. State
 * and progress changes mark the tracker dirty, and releaseResources closes what the open methods
 * created.
 */
package bridano;

// State of a single file transfer: peer, file name, path and size, transfer kind, progress,
// and the reader, writer, connection and buffer it owns.
final class TransferTask {
	private String	sid		= "";
	private String	fileName		= "";
	private String	localPath		= "";
	private String	taskId		= "";
	private int	size;
	private int	sequence;
	private int	kind;
	private int	state;
	private int	progress;
	private boolean[]	flags		= new boolean[2];
	private FileInput	reader;
	private FileWriter	writer;
	private Contact	contact;
	private byte[]	buffer;
	private Socks5Connection		connection;
	private PresencePanel		tracker;
	private boolean	cancelled	= false;

	/**
	 * Both constructors call this first, so the tracker is null until setTracker is called.
	 */
	private void reset() {
		flags[0]=false;
		flags[1]=false;
		reader=null;
		writer=null;
		contact=null;
		tracker=null;
		connection=null;
		size=0;
		sequence=0;
		kind=0;
		state=0;
		progress=0;
		buffer=null;
		cancelled=false;
	}

	public TransferTask(String sid,Contact contact,String fileName,int size,String taskId) {
		reset();
		this.sid=sid;
		this.contact=contact;
		this.fileName=fileName;
		this.size=size;
		kind=2;
		state=1;
		this.taskId=taskId;
	}

	public TransferTask(String sid,Contact contact,String localPath,String fileName) {
		reset();
		this.sid=sid;
		this.contact=contact;
		this.localPath=localPath;
		this.fileName=fileName;
		size=Platform.fileSize(this.localPath);
		kind=1;
		state=1;
		taskId=generateTaskId();
	}

	public void setTracker(PresencePanel tracker) {
		this.tracker=tracker;
	}

	/**
	 * Without a tracker, state and progress changes are only stored.
	 */
	private void notifyListener() {
		if(tracker!=null) {
			tracker.markDirty();
		}
	}

	public int getKind() {
		return kind;
	}

	public void setState(int state) {
		this.state=state;
		notifyListener();
	}

	public int getState() {
		return state;
	}

	public void setProgress(int progress) {
		this.progress=progress;
		notifyListener();
	}

	public int getProgress() {
		return progress;
	}

	/**
	 * Post-increment, so successive calls return 0, 1, 2 and so on.
	 */
	public int nextSequence() {
		return sequence++;
	}

	public String getTaskId() {
		return taskId;
	}

	public String getSid() {
		return sid;
	}

	public String getFileName() {
		return fileName;
	}

	public int getSize() {
		return size;
	}

	public Contact getContact() {
		return contact;
	}

	public void setLocalPath(String localPath) {
		this.localPath=localPath;
	}

	public String getLocalPath() {
		return localPath;
	}

	public ByteReader getReader() {
		return reader;
	}

	public ByteWriter getWriter() {
		return writer;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	/**
	 * Each resource is nulled after closing, so a second call does nothing and the open methods
	 * start fresh.
	 */
	public void releaseResources() {
		if(reader!=null) {
			reader.close();
			reader=null;
		}
		if(writer!=null) {
			writer.close();
			writer=null;
		}
		if(connection!=null) {
			connection.close();
			connection=null;
		}
		if(buffer!=null) {
			buffer=null;
		}
	}

	public void setFlag(int index) {
		if(index>=0 && index<flags.length) flags[index]=true;
	}

	public boolean isFlag(int index) {
		if(index>=0 && index<flags.length) return flags[index];
		return false;
	}

	public Socks5Connection getConnection() {
		return connection;
	}

	/**
	 * Closes any earlier connection and allocates a new 2048-byte buffer on every call. Returns
	 * whatever connect returns.
	 */
	public int openStream(String host,String port,String sid,String initiatorJid,String targetJid) {
		if(connection!=null) {
			connection.close();
			connection=null;
		}
		connection=new Socks5Connection();
		buffer=new byte[2048];
		return connection.connect(host,port,sid,initiatorJid,targetJid);
	}

	/**
	 * Reader and writer both open localPath, and any earlier reader or writer is closed first.
	 */
	public int openReader() {
		if(reader!=null) {
			reader.close();
			reader=null;
		}
		reader=new FileInput();
		return reader.open(localPath);
	}

	public int openWriter() {
		if(writer!=null) {
			writer.close();
			writer=null;
		}
		writer=new FileWriter();
		return writer.open(localPath);
	}

	/**
	 * Overwrites taskId as well as returning it.
	 */
	public String generateTaskId() {
		taskId="ftask-"+StringUtil.randomAlphanumeric(8);
		return taskId;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean b) {
		cancelled=b;
	}
}
