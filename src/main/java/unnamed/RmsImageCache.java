package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Keeps downloaded images in the record store RMS_IMAGES, with an in-memory map from URL to record
 * id in decimal text. A record holds a long id, a long expiry time, the UTF-encoded URL and then
 * the image bytes.
 */
public final class RmsImageCache
{

    private static final RmsImageCache instance = new RmsImageCache();
    private Hashtable imageIds;

    private RmsImageCache()
    {
	imageIds = new Hashtable();
	if(!RecordStoreHelper.storeExists("RMS_IMAGES"))
	{
	    RecordStoreHelper.createStore("RMS_IMAGES");
	    (new StringBuffer()).append("init ").append(getClass().getName()).toString();
	    return;
	}
	byte records[][];
	try
	{
	    if((records = RecordStoreHelper.loadRecords("RMS_IMAGES", new TimeRecordFilter(), null)) == null)
		return;
	    loadIndex(records);
	    (new StringBuffer()).append("load ").append(getClass().getName()).append("=").append(records.length).toString();
	}
	catch(Exception exception)
	{
	    (new StringBuffer()).append("load ").append(getClass().getName()).append("=").append(exception.toString()).toString();
	    // Any failure reading the index drops and recreates the store, discarding every stored
	    // image.
	    RecordStoreHelper.deleteStore("RMS_IMAGES");
	    RecordStoreHelper.createStore("RMS_IMAGES");
	    (new StringBuffer()).append("init ").append(getClass().getName()).toString();
	}
    }

    private void loadIndex(byte records[][])
	throws Exception
    {
	ByteArrayInputStream byteStream = null;
	DataInputStream dataStream = null;
	try
	{
	    for(int i = 0; i < records.length; i++)
	    {
		byteStream = new ByteArrayInputStream(records[i]);
		dataStream = new DataInputStream(byteStream);
		long recordId = dataStream.readLong();
		// Skips the expiry time.
		dataStream.skipBytes(8);
		String url = dataStream.readUTF();
		dataStream.close();
		dataStream = null;
		byteStream.close();
		byteStream = null;
		imageIds.put(url, (new StringBuffer()).append(recordId).toString());
	    }

	}
	catch(Exception exception)
	{
	    (new StringBuffer()).append(getClass().getName()).append(".setBean=").append(exception.toString()).toString();
	    // Rethrown so the constructor resets the store.
	    throw new Exception();
	}
	finally
	{
	    try
	    {
		if(dataStream != null)
		    dataStream.close();
	    }
	    catch(Exception ignored) { }
	    try
	    {
		if(byteStream != null)
		    byteStream.close();
	    }
	    catch(Exception ignored) { }
	}
    }

    public static synchronized RmsImageCache getInstance()
    {
	return instance;
    }

    public final boolean cacheImage(String url, byte data[])
    {
	if(!TextUtils.isHttpUrl(url) || data == null)
	    return false;
	// A URL that is already indexed counts as success without decoding again.
	if(imageIds.containsKey(url))
	    return true;
	try
	{
	    // Decoding first means data that is not a valid image is never stored and makes the call
	    // return false.
	    Image image = Image.createImage(data, 0, data.length);
	    ImageCache.getInstance().putImage(url, image);
	    // 3 * 24 * 3600 * 1000 = 259200000 ms. Only a positive record id is indexed, yet the call
	    // still returns true because the image is in the memory cache.
	    int recordId;
	    // stored images expire three days from now
	    if((recordId = RecordStoreHelper.saveRecord("RMS_IMAGES", RecordStoreHelper.packEntry(url, System.currentTimeMillis() + 259200000L, data), 0)) > 0)
		imageIds.put(url, (new StringBuffer()).append(recordId).toString());
	    return true;
	}
	catch(Exception exception)
	{
	    return false;
	}
	finally
	{
	    System.gc();
	}
    }

    /**
     * The scaled image goes only to the memory cache and is never written to the record store, so
     * hasImage stays false for it.
     */
    public final boolean cacheScaledImage(String url, byte data[], int maxWidth, int maxHeight)
    {
	if(!TextUtils.isHttpUrl(url) || data == null)
	    return false;
	if(imageIds.containsKey(url))
	    return true;
	try
	{
	    Image image = Image.createImage(data, 0, data.length);
	    if(image.getWidth() > maxWidth || image.getHeight() > maxHeight)
		image = ImageCache.scaleImage(image, maxWidth, maxHeight);
	    ImageCache.getInstance().putImage(url, image);
	    return true;
	}
	catch(Exception exception)
	{
	    return false;
	}
	finally
	{
	    System.gc();
	}
    }

    public final boolean hasImage(String url)
    {
	if(TextUtils.isHttpUrl(url))
	    return imageIds.containsKey(url);
	else
	    return false;
    }

    public final Image getImage(String url)
    {
	Image image = null;
	String idText;
	if((idText = (String)imageIds.get(url)) != null)
	{
	    int recordId = Integer.parseInt(idText);
	    byte record[] = RecordStoreHelper.loadRecord("RMS_IMAGES", recordId);
	    try
	    {
		// the image data follows two longs and the UTF-encoded key
		int keyLength = (short)((record[16] & 0xff) << 8 | (record[17] & 0xff) << 0);
		int offset = 18 + keyLength;
		image = Image.createImage(record, offset, record.length - offset);
		// push the expiry time three days ahead again
		long expiry = System.currentTimeMillis() + 259200000L;
		byte expiryBytes[] = TextUtils.longToBytes(expiry);
		System.arraycopy(expiryBytes, 0, record, 8, expiryBytes.length);
		// Rewrites everything from offset 8 on, so each read renews the expiry.
		RecordStoreHelper.writeRecord("RMS_IMAGES", record, recordId, 8, record.length - 8);
	    }
	    catch(Exception exception)
	    {
		(new StringBuffer()).append(getClass().getName()).append(".getImage=").append(exception.toString()).toString();
		// On failure null is returned, but the index entry is kept.
		image = null;
	    }
	    finally
	    {
		System.gc();
	    }
	}
	return image;
    }

    public final void removeExpired()
    {
	try
	{
	    byte records[][];
	    if((records = RecordStoreHelper.loadRecords("RMS_IMAGES", new TimeRecordFilter(true), null)) != null)
	    {
		// the first long of each record holds its record id
		byte idBytes[] = new byte[8];
		for(int i = 0; i < records.length; i++)
		{
		    System.arraycopy(records[i], 0, idBytes, 0, idBytes.length);
		    RecordStoreHelper.deleteRecord("RMS_IMAGES", (int)TextUtils.readLong(idBytes));
		    // The URL starts at offset 16, after the two longs.
		    imageIds.remove(new DataInputStream(new ByteArrayInputStream(records[i], 16, records[i].length - 16)).readUTF());
		}

	    }
	}
	catch(Exception exception)
	{
	    (new StringBuffer()).append(getClass().getName()).append(".deleteOffshelftime=").append(exception.toString()).toString();
	}
    }
}
