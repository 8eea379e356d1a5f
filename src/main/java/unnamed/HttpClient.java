/*
 * Runs one HTTP request described by an HttpRequest and leaves the response body, or a fixed JSON
 * error body, in request.result. A request carrying uploadData is sent as a multipart POST built
 * from its params; any other request is sent as a GET. configureRequest sets headers and can abort
 * when a cookie is needed but none is stored, and storeCookie saves any Set-Cookie header into
 * ProfileStore. The status byte tracks progress: 2 once the response code is requested, 3 after
 * the body is read, 4 on failure and 5 on a SecurityException.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpClient {

  private byte status;
  public static final byte[] INTERNAL_ERROR_BODY = "{\"error_text\": \"Internal service error. Please, try later\"}".getBytes();
  public static final byte[] LOGIN_REQUIRED_BODY = "{\"error_text\": \"Requires login\"}".getBytes();
  /**
   * An instance field: once a multipart request clears it, later requests through the same
   * HttpClient also send Connection: close.
   */
  private boolean keepAlive;
  private String url;
  private byte[] uploadData;
  private boolean multipart;
  private boolean acceptGzip;
  private boolean useCookies;
  
  public HttpClient() {
    status = 0;
    keepAlive = true;
  }

  public final boolean execute(HttpRequest request) {
    HttpConnection hc = null;
    InputStream is = null;
    
    url = request.getUrl();
    byte[] uploadFileData = request.uploadData;
    acceptGzip = request.acceptGzip;
    useCookies = request.useCookies;
    
    multipart = (uploadFileData != null);
    // Removes the file field name and file name from request.params so they are not sent as form
    // fields; the MIME type comes from the text after the last dot, e.g. photo.jpg gives
    // image/jpg.
    if (multipart) {
      Hashtable params = request.params;
      String fileField = (String)params.remove("fileparametername");
      String fileName = (String)params.remove("file");
      
      String extension = fileName.substring(fileName.lastIndexOf('.') + 1);
      String imageFormat = "image/" + extension;
      uploadData = buildMultipartBody(uploadFileData, params, fileField, fileName, imageFormat);
    }
    
    try {
      hc = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
      
      if (configureRequest(hc)) {
        request.result = LOGIN_REQUIRED_BODY;
        return false;
      }
      
      if (multipart) {
        OutputStream os = hc.openOutputStream();
        final int bufSize = 1024;
        int offset = 0;
        int len = 0;

        // Writes full 1024-byte chunks and then the remainder, e.g. a 2500-byte body goes out as
        // 1024, 1024 and 452 bytes.
        while (offset + bufSize <= uploadData.length) {
          os.write(uploadData, offset, bufSize);
          offset += bufSize;
        }
        
        len = uploadData.length - offset;

        os.write(uploadData, offset, len);
        os.close();
      }

      status = 2;
      int httpRes = hc.getResponseCode();
      request.responseCode = httpRes;
      // This fallback only affects whether a returned cookie is stored, since the request headers
      // were already sent.
      if (!useCookies) {
        useCookies = request.useCookiesFallback;
      }
      storeCookie(hc);
      
      // Bodies are read for 200, 400 and 411, so error payloads also reach request.result; a gzip
      // Content-Encoding wraps the stream for decompression.
      if (httpRes == HttpConnection.HTTP_OK || httpRes == HttpConnection.HTTP_BAD_REQUEST || httpRes == HttpConnection.HTTP_LENGTH_REQUIRED) {
        is = hc.openInputStream();
        
        if ("gzip".equals(hc.getEncoding())) {
          is = new java.util.zip.GZIPInputStream(is);
        }

        ByteArrayOutputStream buffer = null;
        try {
          buffer = new ByteArrayOutputStream();
          byte[] data = new byte[2048];
          int len = 0;
          
          while ((len = is.read(data)) != -1) {
            buffer.write(data, 0, len);
          }
          request.result = buffer.toByteArray();
          status = 3;
        }
        catch (Exception ex) {
          status = 4;
        }
        finally {
          try {
            if (buffer != null) {
              buffer.close();
            }
          }
          catch (Exception ex) {
          }
        }

      }
      else if (httpRes == HttpConnection.HTTP_MOVED_TEMP) {
        // Returns true only for a 302 response, after storing the Location header in url;
        // request.result is left untouched on this path.
        url = hc.getHeaderField("location");
        return true;
      }
      else {
        status = 4;
      }
    }
    catch (SecurityException ex) {
      status = 5;
    }
    catch (Exception e) {
      status = 4;
    }
    finally {
      try {
        if (is != null) {
          is.close();
        }
      }
      catch (Exception ex) {
      }  
      try {
        if (hc != null) {
          hc.close();
        }
      }
      catch (Exception ex) {
      }
    }
    
    // Any outcome except a fully read body, including a read failure midway, replaces the result
    // with the internal error body.
    if (status != 3) {
      request.result = INTERNAL_ERROR_BODY;
    }
    return false;
  }  
  
  /**
   * Returns true, before any header is set, when cookies are required but none is stored; execute
   * then answers with the login-required body.
   */
  private boolean configureRequest(HttpConnection hc) throws Exception {
    if (useCookies) {
      String cookie = ProfileStore.getInstance().cookie;
      if (cookie == null) {
        return true;
      }
      hc.setRequestProperty("Cookie", cookie);
    }
    if (multipart) {
      hc.setRequestMethod(HttpConnection.POST);
      // The boundary *****uploadImage must match the one written by buildMultipartHeader and
      // buildMultipartBody.
      hc.setRequestProperty("Content-Type", "multipart/form-data" + "; boundary=" + "*****" + "uploadImage");
      hc.setRequestProperty("Charset", System.getProperty("microedition.encoding"));
      hc.setRequestProperty("Content-Length", String.valueOf(uploadData.length));
      keepAlive = false;
    }
    else {
      hc.setRequestMethod(HttpConnection.GET);
      hc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      hc.setRequestProperty("Charset", System.getProperty("microedition.encoding"));
    }

    hc.setRequestProperty("Accept", "*/*");
    hc.setRequestProperty("Accept-Language", System.getProperty("microedition.locale"));
    
    if (acceptGzip) {
      hc.setRequestProperty("Accept-Encoding", "gzip, deflate");
    }
    hc.setRequestProperty("Connection", (keepAlive ? "Keep-Alive" : "close"));
    
    return false;
  }
  
  private void storeCookie(HttpConnection hc) throws Exception {
    if (useCookies) {
      String cookie = hc.getHeaderField("Set-Cookie");
      if (!TextUtils.isBlank(cookie)) {
        ProfileStore.getInstance().cookie = cookie;
      }
    }
  }
  
  /**
   * Concatenates the part headers, the raw file bytes and the closing boundary; any exception
   * returns null.
   */
  private byte[] buildMultipartBody(byte[] fileData, Hashtable params, String fileField, String fileName, String fileFormat) {
    ByteArrayOutputStream buffer = null;
    byte[] data = null;

    try {
      String head = buildMultipartHeader(params, fileField, fileName, fileData.length, fileFormat);
      String boundary = "\r\n--*****uploadImage--\r\n";
      
      buffer = new ByteArrayOutputStream();
      buffer.write(head.getBytes());
      buffer.write(fileData);
      buffer.write(boundary.getBytes());
      
      data = buffer.toByteArray();
    }
    catch (Exception ex) {
    }
    finally {
      try {
        if (buffer != null) {
          buffer.close();
        }
      }
      catch (Exception ex) {
      }
    }
    
    return data;
  }
  
  /**
   * Each form field becomes a part opened by the boundary line, in Hashtable enumeration order.
   * The file part's headers end with a blank line so the file bytes follow directly.
   */
  private static String buildMultipartHeader(Hashtable params, String fileField, String fileName, int fileLength, String fileFormat) {    
    final String boundaryNumber = "*****";
    final String boundaryPrefix = boundaryNumber + "uploadImage" + "\r\n";

    StringBuffer buffer = new StringBuffer();
    buffer.append("--").append(boundaryPrefix);
    Enumeration keys = params.keys();
    while (keys.hasMoreElements()) {
      String key = (String)keys.nextElement();
      String val = (String)params.get(key);
      
      buffer.append("Content-Disposition: form-data; name=\"").append(key).append("\"").append("\r\n");
      buffer.append("\r\n");
      buffer.append(val).append("\r\n");
      buffer.append("--").append(boundaryPrefix);
    }
    buffer.append("Content-Disposition: form-data; name=\"").append(fileField).append("\"; ");
    buffer.append("filename=\"").append(fileName).append("\"").append("\r\n");
    buffer.append("Content-Type:").append(fileFormat).append("\r\n");
    buffer.append("Content-Length:").append(fileLength).append("\r\n").append("\r\n");

    return buffer.toString();
  }
  
}
