package bridano;

// State of a single file transfer: peer, file name, path and size, transfer kind, progress,
// and the reader, writer, connection and buffer it owns.
final class TransferTask {
	private String	name		= "";
	private String	path		= "";
	private String	hash		= "";
	private String	taskId		= "";
	private int	size;
	private int	sequence;
	private int	kind;
	private int	revision;
	private int	progress;
	private boolean[]	flags		= new boolean[2];
	private FileInput	primaryStore;
	private FileWriter	secondaryStore;
	private GroupKey	source;
	private byte[]	buffer;
	private Socks5Connection		extraStore;
	private PresencePanel		tracker;
	private boolean	cancelled	= false;

	private void reset() {
		flags[0]=false;
		flags[1]=false;
		primaryStore=null;
		secondaryStore=null;
		source=null;
		tracker=null;
		extraStore=null;
		size=0;
		sequence=0;
		kind=0;
		revision=0;
		progress=0;
		buffer=null;
		cancelled=false;
	}

	public TransferTask(String name,GroupKey source,String path,int size,String taskId) {
		reset();
		this.name=name;
		this.source=source;
		this.path=path;
		this.size=size;
		kind=2;
		revision=1;
		this.taskId=taskId;
	}

	public TransferTask(String name,GroupKey source,String hash,String path) {
		reset();
		this.name=name;
		this.source=source;
		this.hash=hash;
		this.path=path;
		size=Platform.fileSize(this.hash);
		kind=1;
		revision=1;
		taskId=generateTaskId();
	}

	public void setTracker(PresencePanel tracker) {
		this.tracker=tracker;
	}

	private void notifyListener() {
		if(tracker!=null) {
			tracker.markDirty();
		}
	}

	public int getKind() {
		return kind;
	}

	public void setRevision(int revision) {
		this.revision=revision;
		notifyListener();
	}

	public int getRevision() {
		return revision;
	}

	public void setProgress(int progress) {
		this.progress=progress;
		notifyListener();
	}

	public int getProgress() {
		return progress;
	}

	public int nextSequence() {
		return sequence++;
	}

	public String getTaskId() {
		return taskId;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public int getSize() {
		return size;
	}

	public GroupKey getSource() {
		return source;
	}

	public void setHash(String hash) {
		this.hash=hash;
	}

	public String getHash() {
		return hash;
	}

	public ByteReader getPrimaryStore() {
		return primaryStore;
	}

	public ByteWriter getSecondaryStore() {
		return secondaryStore;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public void releaseResources() {
		if(primaryStore!=null) {
			primaryStore.close();
			primaryStore=null;
		}
		if(secondaryStore!=null) {
			secondaryStore.close();
			secondaryStore=null;
		}
		if(extraStore!=null) {
			extraStore.close();
			extraStore=null;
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

	public Socks5Connection getExtraStore() {
		return extraStore;
	}

	public int openStream(String arg0,String arg1,String arg2,String arg3,String arg4) {
		int ret=-1;
		if(extraStore!=null) {
			extraStore.close();
			extraStore=null;
		}
		extraStore=new Socks5Connection();
		byte[] buf=new byte[2048];
		buffer=buf;
		ret=extraStore.connect(arg0,arg1,arg2,arg3,arg4);
		return ret;
	}

	public int loadIndex() {
		int ret=0;
		if(primaryStore!=null) {
			primaryStore.close();
			primaryStore=null;
		}
		primaryStore=new FileInput();
		ret=primaryStore.open(hash);
		return ret;
	}

	public int loadSecondary() {
		int ret=0;
		if(secondaryStore!=null) {
			secondaryStore.close();
			secondaryStore=null;
		}
		secondaryStore=new FileWriter();
		ret=secondaryStore.open(hash);
		return ret;
	}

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
