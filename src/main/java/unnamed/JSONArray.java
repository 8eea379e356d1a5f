/*
 * Holds an ordered list of JSON values for JSONObject's parser and writer, with typed getters that
 * throw AppException instead of returning null.
 */
package unnamed;

import java.util.Vector;

// A JSON array, backed by a Vector. JSONObject reads and writes the text.
public final class JSONArray {
   private Vector list;

   public JSONArray() {
      this.list = new Vector();
   }

   /**
    * Copies each element into a fresh Vector, so later changes to the caller's Vector do not reach
    * this array; null gives an empty array.
    */
   public JSONArray(Vector values) {
      this.list = new Vector();
      if(values != null) {
         for(int i = 0; i < values.size(); ++i) {
            this.list.addElement(values.elementAt(i));
         }
      }
   }

   public JSONArray(String json) throws AppException {
      Object value = JSONObject.parse(json);
      if(!(value instanceof JSONArray)) {
         throw new AppException("A JSON array text must begin with '['");
      }
      // Takes over the list of the freshly parsed array, which nothing else refers to.
      this.list = ((JSONArray)value).list;
   }

   public int length() {
      return this.list.size();
   }

   public Object get(int index) throws AppException {
      // An out-of-range index and a stored null element both count as not found; for example,
      // get(3) on a three-element array throws.
      Object value = index < 0 || index >= this.list.size() ? null : this.list.elementAt(index);
      if(value == null) {
         throw new AppException("JSONArray[" + index + "] not found.");
      }
      return value;
   }

   public String getString(int index) throws AppException {
      return get(index).toString();
   }

   public JSONObject getObject(int index) throws AppException {
      Object value = get(index);
      if(value instanceof JSONObject) {
         return (JSONObject)value;
      }
      throw new AppException("JSONArray[" + index + "] is not a JSONObject.");
   }

   public JSONArray getArray(int index) throws AppException {
      Object value = get(index);
      if(value instanceof JSONArray) {
         return (JSONArray)value;
      }
      throw new AppException("JSONArray[" + index + "] is not a JSONArray.");
   }

   public JSONArray add(Object value) {
      this.list.addElement(value);
      // Returns this so calls can chain; a null added here is kept, but get later reports it as
      // not found.
      return this;
   }

   public String toString() {
      StringBuffer sb = new StringBuffer("[");
      for(int i = 0; i < this.list.size(); ++i) {
         if(i > 0) {
            sb.append(',');
         }
         // JSONObject.write quotes strings and prints numbers, booleans and nested containers
         // bare, so an empty array gives [].
         JSONObject.write(sb, this.list.elementAt(i));
      }
      return sb.append(']').toString();
   }
}
