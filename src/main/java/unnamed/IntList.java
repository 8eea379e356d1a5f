package unnamed;

import java.util.Vector;

// A JSON array, backed by a Vector. PlurkParser reads and writes the text.
public final class IntList {
   private Vector list;

   public IntList() {
      this.list = new Vector();
   }

   public IntList(Vector values) {
      this.list = new Vector();
      if(values != null) {
         for(int i = 0; i < values.size(); ++i) {
            this.list.addElement(values.elementAt(i));
         }
      }
   }

   public IntList(String json) throws AppException {
      Object value = PlurkParser.parse(json);
      if(!(value instanceof IntList)) {
         throw new AppException("A JSON array text must begin with '['");
      }
      this.list = ((IntList)value).list;
   }

   public int length() {
      return this.list.size();
   }

   public Object get(int index) throws AppException {
      Object value = index < 0 || index >= this.list.size() ? null : this.list.elementAt(index);
      if(value == null) {
         throw new AppException("JSONArray[" + index + "] not found.");
      }
      return value;
   }

   public String getString(int index) throws AppException {
      return get(index).toString();
   }

   public PlurkParser getObject(int index) throws AppException {
      Object value = get(index);
      if(value instanceof PlurkParser) {
         return (PlurkParser)value;
      }
      throw new AppException("JSONArray[" + index + "] is not a JSONObject.");
   }

   public IntList getArray(int index) throws AppException {
      Object value = get(index);
      if(value instanceof IntList) {
         return (IntList)value;
      }
      throw new AppException("JSONArray[" + index + "] is not a JSONArray.");
   }

   public IntList add(Object value) {
      this.list.addElement(value);
      return this;
   }

   public String toString() {
      StringBuffer sb = new StringBuffer("[");
      for(int i = 0; i < this.list.size(); ++i) {
         if(i > 0) {
            sb.append(',');
         }
         PlurkParser.write(sb, this.list.elementAt(i));
      }
      return sb.append(']').toString();
   }
}
