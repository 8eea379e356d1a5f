/*
 * Lets the user browse the device file system, pick an image, preview it and upload it to one of
 * two targets selected by ProfileStore.uploadTarget (1 or 2). Directory entries are rebuilt into
 * the inherited plurkIds vector as small Hashtables keyed "file_type" and "file_name", and
 * currentDir tracks the path, with "/" meaning the list of file system roots. Selecting a file
 * reads it into fileData and opens a preview panel in state 11. Its upload button moves to state
 * 14, onUpdate starts the network call and waits in 15, and the response callbacks move on to 16
 * (success, then back) or return to 11 (failure).
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;

public final class ImageUploadScreen extends PlurkListScreen
{	private String currentDir;
	/**
	 * Name of the chosen file relative to currentDir, passed to the upload call together with
	 * fileData.
	 */
	private String selectedFile;
	/**
	 * Bytes read by readFile for the chosen file; null when the file is missing, empty, larger
	 * than 1 MiB or unreadable.
	 */
	private byte[] fileData;
	/**
	 * Preview panel shown while state is 11; released and nulled by its cancel button and by
	 * reset.
	 */
	private LoginForm preview;

	public final void init()
	{	super.init();

		// Clears the inherited timeline filter fields, since this screen reuses the list screen
		// only to show file entries.
		filterType = null;
		includeRead = null;
		includeOwn = null;
		firstPosted = null;

		// Picks the title image from the upload target; any value other than 1 or 2 leaves the
		// header unset.
		switch (ProfileStore.getInstance().uploadTarget)
		{
		case 1:
			setHeader("/title_upload.png");
			break;
		case 2:
			setHeader("/title_share.png");
			break;
		}

		// Browsing always starts at the root list of partitions.
		this.currentDir = "/";
	}

	public final void onStart()
	{	this.hasHeader = false;
		this.showingSpinner = false;
		this.hasOptionBar = false;
		this.hasSureButton = true;
		this.hasBackButton = true;
		this.backIsClose = false;
		super.updateLayout();

		this.listView = new FileListView();
		// Pushes the list below the header image when one was set in init.
		if (header != null) { this.listView.offset = header.height; }
	}

	public final void onPause() {};

	public final boolean handleEvent(int event, boolean longPress)
	{	// call base handler
		// The base handler gets first refusal; only events it does not consume reach the preview
		// navigation below.
		if (super.handleEvent(event, longPress))
		{	return true; }

		//-----------------------------------------------------------------------------------------
		// input state
		if (state == 11)
		{	if (event == 1) { this.preview.state.previousVisible(); }
			else if (event == 6) { this.preview.state.nextVisible(); }
			else if (event == 8) { this.preview.state.invokeSelect(); }
			else if (event == 2) { this.preview.state.previousVisible(); }
			else if (event == 5) { this.preview.state.nextVisible(); }
			return true;
		}

		return false;
	}

	public final void goBack()
	{	//-----------------------------------------------------------------------------------------
		// clear pending text
		ProfileStore.getInstance().pendingText = null;

		//-----------------------------------------------------------------------------------------
		// send transition event
		super.setSavedByte(SceneManager.EVENT_BACK);
	}

	//---------------------------------------------------------------------------------------------
	// update state
	public final void onUpdate()
	{	if (updateState())
		{	return; }

		// Browsing state has no periodic work; the list reacts only to selection.
		if (state == 1)
		{
		}
		else if (state == 14)
		{	//-----------------------------------------------------------------------
			// upload image
			switch (ProfileStore.getInstance().uploadTarget)
			{
			case 1:
				NetworkClient.getInstance().uploadAvatar(this, this.selectedFile, this.fileData);
				break;
			case 2:
				NetworkClient.getInstance().uploadShared(this, this.selectedFile, this.fileData);
				break;
			}

			super.showMessage("上傳圖片中...", true);
			setState(15);
			return;
		}
		else if (state == 16)
		{	//-----------------------------------------------------------------------
			// upload success
			super.setSavedByte(SceneManager.EVENT_BACK);
		}
	}

	public final boolean isLoading()
	{	//-----------------------------------------------------------------------------------------
		// read directory
		this.loadDirectory();

		this.listView.populate(plurkIds, 0, super.contentHeight, new ButtonAction() {
			public void onAction(Widget sender, int state) { onListItemSelected(sender, state); }
		});

		return false;
	}

	public final void onListItemSelected(Widget item, int index)
	{	//-----------------------------------------------------------------------------------------
		// file manager item
		final Hashtable profile = (Hashtable) super.plurkIds.elementAt(index);
		// Both values come from entries made by loadDirectory, so type is either "directory" or
		// "file".
		final String type = (String) profile.get("file_type");
		final String name = (String) profile.get("file_name");

		//-----------------------------------------------------------------------------------------
		// click action
		(new java.lang.Thread(new java.lang.Runnable()
		{	public void run() {
				if ("directory".equals(type)) { changeDirectory(name); }
				else
				{	setState(10);
					openPreview(name);
				}
			}
		})).start();
	}

	private void openPreview(String name)
	{	//-----------------------------------------------------------------------------------------
		// styled preview panel
		this.preview = new LoginForm() {
			public void layoutBackground()
			{	ImageView image = new ImageView(this);
				image.setImagePath("/bg_preview.png");
				// The panel takes the size of its background image and is centred on the whole
				// screen.
				super.height = image.height;
				super.width = image.width;
				super.offsetX = (Display2.screenWidth - super.width) >> 1;
				super.offsetY = (Display2.screenHeight - super.height) >> 1;
				addChild(image);
			}
		};

		// Re-centres the panel vertically within the content area instead of the full screen.
		this.preview.offsetY = (super.contentHeight - this.preview.height) >> 1;
		// The image box leaves a 15-pixel margin on each side and 60 pixels of height for the
		// buttons; a 240x320 panel gives a 210x260 box.
		int width = this.preview.width - 30;
		int height = this.preview.height - 60;

		//-----------------------------------------------------------------------------------------
		// read file
		this.selectedFile = name;
		// Reads the whole file before the panel is shown; fileData is kept for the later upload
		// call.
		this.fileData = this.readFile(name);

		//-----------------------------------------------------------------------------------------
		// load image
		ImageItem image = new ImageItem(this.preview);
		image = null;
		image = new ImageItem(this.preview);
		image.width = width;
		image.height = height;
		image.loadImage(this.fileData);
		image.layoutCentered();
		this.preview.addWidget(image);

		//-----------------------------------------------------------------------------------------
		// keep image center
		image.width = width;
		image.height = height;
		image.offsetX = 15;
		image.offsetY = 15;

		//-----------------------------------------------------------------------------------------
		// styled buttons
		this.preview.addButton("/but2_upload.png", "/but2_upload.png", new ButtonAction() {
			// Upload starts on the next onUpdate, which sees state 14.
			public void onAction(Widget sender, int code) { setState(14); }
		});

		this.preview.addButton("/but2_cancel.png", "/but2_cancel.png", new ButtonAction() {
			public void onAction(Widget sender, int code)
			{	preview.release();
				preview = null;
				setState(1);
			}
		});

		// Preview is ready; paint draws it and handleEvent routes keys to it from now on.
		setState(11);
	}

	public final void paint(Graphics graphics)
	{	//-----------------------------------------------------------------------------------------
		// base painter
		super.paint(graphics);

		//-----------------------------------------------------------------------------------------
		// preview
		if (super.state == 11)
		{	this.preview.paint(graphics); }
	}

	//---------------------------------------------------------------------------------------------
	// state transition
	public final void setState(int state)
	{	super.state = (byte) state;

		switch (super.state)
		{
		case 0:
			super.showingSpinner = true;
			super.hasOptionBar = false;
			super.hasSureButton = false;
			super.hasBackButton = false;
			break;
		case 1:
			// Back in browsing, the list focus returns to its first entry.
			listView.state.resetFirst();
			super.hasOptionBar = false;
			super.hasSureButton = true;
			super.hasBackButton = true;
			super.backIsClose = false;
			super.showingSpinner = false;
			break;
		case 10:
			super.showingSpinner = true;
			// Keeps the chosen row focused while the file loads behind the spinner.
			listView.state.focusCurrent();
			super.hasOptionBar = false;
			super.hasSureButton = false;
			super.hasBackButton = false;
			super.backIsClose = false;
			break;
		case 122:
			super.hasBackButton = true;
			super.backIsClose = false;
			break;

		case 14:
		case 15:
		// States 14 to 16 cover the upload from request to success and hide all buttons so nothing
		// can be pressed meanwhile.
		case 16:
			super.showingSpinner = true;
			super.hasOptionBar = false;
			super.hasSureButton = false;
			super.hasBackButton = false;
			break;
		case 11:
			super.showingSpinner = false;
			break;
		}

		// Relayout runs on every transition so the flag changes take effect.
		super.updateLayout();
	}

	//---------------------------------------------------------------------------------------------
	// event handler
	public final void onItemClicked(Response res)
	{	//-----------------------------------------------------------------------------------------
		// upload stage
		if (super.state == 15)
		{	//-----------------------------------------------------------------------------------------
			// result message
			super.showErrorDialog(res, "上傳圖片成功");

			//-----------------------------------------------------------------------------------------
			// store result
			switch (ProfileStore.getInstance().uploadTarget)
			{
			case 1:
				// Avatar upload: the returned profile replaces the stored own profile.
				Hashtable profile = res.toHashtable();
				ProfileStore.getInstance().updateOwnProfile(profile);
				break;
			case 2:
				// Shared upload: the "full" value is kept as pendingText, which goBack would
				// clear.
				String link = res.getString("full");
				ProfileStore.getInstance().pendingText = link;
				break;
			}

			// State 16 makes onUpdate send the back event.
			setState(16);
		}
	}

	public final void onItemChanged(Response res)
	{	//-----------------------------------------------------------------------------------------
		// upload stage
		if (super.state == 15)
		{	//-----------------------------------------------------------------------------------------
			// network error message
			super.showErrorDialog(res, "上傳圖片失敗");

			// On failure the preview stays open so the user can retry or cancel.
			setState(11);
		}
	}

	//---------------------------------------------------------------------------------------------
	/**
	 * Load directory content.
	 */
	private void loadDirectory()
	{	//-----------------------------------------------------------------------------------------
		// release current list
		this.clearFileList();

		//-----------------------------------------------------------------------------------------
		// read directory content
		Enumeration files = null;
		FileConnection conn = null;
		try
		{	//-----------------------------------------------------------------------------------------
			// logic partitions
			if ("/".equals(currentDir))
			{	//---------------------------------------------------------------------------------------------
				// root partitions
				files = FileSystemRegistry.listRoots();
			}
			else
			{	//---------------------------------------------------------------------------------------------
				// directory content
				conn = (FileConnection) Connector.open("file://localhost/" + currentDir);
				files = conn.list();

				//---------------------------------------------------------------------------------------------
				// parent folder link
				Hashtable folder = new Hashtable();
				folder.put("file_type", "directory");
				folder.put("file_name", "..");
				super.plurkIds.addElement(folder);
			}

			//-----------------------------------------------------------------------------------------
			// list each file
			String name;
			while (files.hasMoreElements())
			{	//-----------------------------------------------------------------------------------------
				// extract name
				name = (String) files.nextElement();

				//-----------------------------------------------------------------------------------------
				// directory branch
				if (name.charAt(name.length() - 1) == '/')
				{	Hashtable folder = new Hashtable();
					folder.put("file_type", "directory");
					folder.put("file_name", name);
					super.plurkIds.addElement(folder);
				}
				else
				{	//-----------------------------------------------------------------------------------------
					// file branch
					Hashtable file = null;
					switch (ProfileStore.getInstance().uploadTarget)
					{
					case 1:
						if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))
						{	file = new Hashtable();
							file.put("file_type", "file");
							file.put("file_name", name);
							super.plurkIds.addElement(file);
						}
						break;
					case 2:
						if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".gif") || name.endsWith(".png"))
						{	file = new Hashtable();
							file.put("file_type", "file");
							file.put("file_name", name);
							super.plurkIds.addElement(file);
						}
						break;
					default:
						break;
					}
				}
			}
		}
		catch (Exception e) { e.printStackTrace(); }
		finally
		{	try { if (conn != null) { conn.close(); } }
			catch (IOException e2) {}
		}
	}

	/**
	 * Builds the new path and reloads. From the root, a root name becomes the path and ".." does
	 * nothing. Otherwise ".." cuts back to the previous '/': "C:/photos/" searches from index 8,
	 * finds '/' at 2 and gives "C:/"; from "C:/" no earlier '/' exists, giving "/". Any other name
	 * is appended, so "C:/" plus "photos/" gives "C:/photos/".
	 */
	private void changeDirectory(String name)
	{	//-----------------------------------------------------------------------------------------
		// generate new directory from old directory
		if (currentDir.equals("/"))
		{	if (name.equals("..")) { return; }
			this.currentDir = name;
		}
		else if (name.equals(".."))
		{	int indexLast = currentDir.lastIndexOf('/', currentDir.length() - 2);
			if (indexLast != -1) { this.currentDir = currentDir.substring(0, indexLast + 1); }
			else { this.currentDir = "/"; }
		}
		else { this.currentDir += name; }

		//-----------------------------------------------------------------------------------------
		// load new directory
		this.isLoading();
	}

	/**
	 * Reads the file under currentDir into memory in 2048-byte chunks. It returns null when the
	 * file is missing, has size 0 or more than 1048576 bytes, or when any exception occurs; all
	 * three handles are closed in each case.
	 */
	private byte[] readFile(String fileName)
	{	byte[] content = null;
		FileConnection fileCon = null;
		InputStream fileStream = null;
		ByteArrayOutputStream outStream = null;

		try
		{	fileCon = (FileConnection) Connector.open("file://localhost/" + currentDir + fileName);
			if (fileCon.exists())
			{	long fileSize = fileCon.fileSize();

				if ((fileSize > 0) && (fileSize <= (1024 * 1024)))
				{	fileStream = fileCon.openInputStream();

					byte[] buffer = new byte[2048];
					outStream = new ByteArrayOutputStream();
					int bytesRead;
					while ((bytesRead = fileStream.read(buffer)) != -1)
					{	outStream.write(buffer, 0, bytesRead);
					}

					content = outStream.toByteArray();
				}
				else
				{	// size outbound
				}
			}
			else
			{	// not exist
			}
		}
		catch (Exception e)
		{	e.printStackTrace();
			return null;
		}
		finally
		{	try { if (fileStream != null) { fileStream.close(); } }
			catch (Exception e2) {}

			try { if (outStream != null) { outStream.close(); } }
			catch (Exception e2) {}

			try { if (fileCon != null) { fileCon.close(); } }
			catch (IOException e2) {}
		}

		return content;
	}

	/**
	 * Only the list entries are dropped; currentDir stays as it is.
	 */
	private void clearFileList() { plurkIds.removeAllElements(); }

	public final void onLeave() {};

	/**
	 * Releases the preview and the file data when the screen leaves the stack; init must run again
	 * before the next directory load, since currentDir becomes null.
	 */
	public final void reset()
	{	this.currentDir = null;
		this.selectedFile = null;
		this.fileData = null;
		if (this.preview != null) { this.preview.release(); }
		this.preview = null;

		super.reset();
		// Leaves the screen in the spinner state.
		setState(0);
	}
}
