/*
 * Parses JSON text into trees of JSONObject and JSONArray and writes such trees back as text.
 * Parsing makes one pass over the string with a one-element cursor array: readValue dispatches on
 * the next non-blank character, recurses into objects and arrays and calls readString for quoted
 * text, and parse then rejects anything but white space after the value. Writing goes through
 * toString on each container, which calls write for every value and quote for every key and
 * string. Lookups throw AppException for an absent key rather than returning null, and put with a
 * null value deletes the key.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

// A JSON object, backed by a Hashtable. Also holds the JSON reader and writer that JSONArray shares.
public final class JSONObject {
   // JSON null: equal to null and to itself
   public static final Object NULL = new Object() {
      // Because equals accepts null, write prints a Java null and this marker alike as null; get
      // still returns this marker for a key parsed as null, since only a missing entry counts as
      // not found.
      public boolean equals(Object o) {
         return o == null || o == this;
      }

      public String toString() {
         return "null";
      }
   };

   /**
    * Hashtable cannot store null values, which is why put removes a key instead of storing null.
    */
   private Hashtable map;

   public JSONObject() {
      this.map = new Hashtable();
   }

   public JSONObject(Hashtable table) {
      // Copies the entries one by one into a new Hashtable, so later puts or removals on the given
      // table do not reach this object; a null table gives an empty object.
      this.map = new Hashtable();
      if(table != null) {
         Enumeration e = table.keys();
         while(e.hasMoreElements()) {
            Object key = e.nextElement();
            this.map.put(key, table.get(key));
         }
      }
   }

   public JSONObject(String json) throws AppException {
      Object value = parse(json);
      if(!(value instanceof JSONObject)) {
         throw new AppException("A JSON object text must begin with '{'");
      }
      // Adopts the map of the temporary parsed object, which is then dropped, so no other object
      // shares it.
      this.map = ((JSONObject)value).map;
   }

   public Object get(String key) throws AppException {
      // A null key goes straight to not found, because Hashtable.get would throw on null.
      Object value = key == null ? null : this.map.get(key);
      if(value == null) {
         // quote turns a null key into "", so the message still reads JSONObject[""] not found.
         throw new AppException("JSONObject[" + quote(key) + "] not found.");
      }
      return value;
   }

   public String getString(String key) throws AppException {
      return get(key).toString();
   }

   public JSONObject getObject(String key) throws AppException {
      Object value = get(key);
      if(value instanceof JSONObject) {
         return (JSONObject)value;
      }
      throw new AppException("JSONObject[" + quote(key) + "] is not a JSONObject.");
   }

   public JSONArray getArray(String key) throws AppException {
      Object value = get(key);
      if(value instanceof JSONArray) {
         return (JSONArray)value;
      }
      throw new AppException("JSONObject[" + quote(key) + "] is not a JSONArray.");
   }

   public void put(String key, Object value) throws AppException {
      if(key == null) {
         throw new AppException("Null key.");
      }
      // A null value removes the key; for a key that is absent this does nothing.
      if(value == null) {
         this.map.remove(key);
      } else {
         this.map.put(key, value);
      }
   }

   public JSONArray names() {
      // An empty object gives null rather than an empty array, and toArray maps null back to null.
      if(this.map.isEmpty()) {
         return null;
      }
      JSONArray names = new JSONArray();
      Enumeration e = this.map.keys();
      while(e.hasMoreElements()) {
         names.add(e.nextElement());
      }
      return names;
   }

   public JSONArray toArray(JSONArray names) throws AppException {
      if(names == null || names.length() == 0) {
         return null;
      }
      JSONArray values = new JSONArray();
      for(int i = 0; i < names.length(); ++i) {
         // Values come out in the order of names; get throws for any name missing here, so one
         // unknown name fails the whole call.
         values.add(get(names.getString(i)));
      }
      return values;
   }

   public Enumeration keys() {
      return this.map.keys();
   }

   public String toString() {
      StringBuffer sb = new StringBuffer("{");
      Enumeration e = this.map.keys();
      while(e.hasMoreElements()) {
         Object key = e.nextElement();
         // sb holds only the opening brace until the first member is written, so a length above 1
         // means a comma is needed; member order follows the Hashtable's enumeration.
         if(sb.length() > 1) {
            sb.append(',');
         }
         sb.append(quote(key.toString())).append(':');
         write(sb, this.map.get(key));
      }
      return sb.append('}').toString();
   }

   // ---- writer ----

   static void write(StringBuffer sb, Object value) {
      // Checked first, so that both NULL and a Java null print as null before toString could be
      // called on a null value.
      if(NULL.equals(value)) {
         sb.append("null");
      } else if(value instanceof JSONObject || value instanceof JSONArray || value instanceof Integer
            || value instanceof Long || value instanceof Double || value instanceof Boolean) {
         // Containers and numbers print bare through their own toString, so a nested object writes
         // itself recursively and Integer 5 becomes 5.
         sb.append(value.toString());
      } else {
         // Strings and any other type are written as the quoted text of their toString.
         sb.append(quote(value.toString()));
      }
   }

   static String quote(String text) {
      if(text == null) {
         return "\"\"";
      }
      // Capacity covers the text and its two quotes; each escape grows the buffer past that.
      StringBuffer sb = new StringBuffer(text.length() + 2);
      sb.append('"');
      for(int i = 0; i < text.length(); ++i) {
         char c = text.charAt(i);
         switch(c) {
            case '"':
               sb.append("\\\"");
               break;
            case '\\':
               sb.append("\\\\");
               break;
            case '\n':
               sb.append("\\n");
               break;
            case '\r':
               sb.append("\\r");
               break;
            case '\t':
               sb.append("\\t");
               break;
            case '\b':
               sb.append("\\b");
               break;
            case '\f':
               sb.append("\\f");
               break;
            default:
               if(c < ' ') {
                  String hex = Integer.toHexString(c);
                  sb.append("\\u");
                  for(int k = hex.length(); k < 4; ++k) {
                     sb.append('0');
                  }
                  sb.append(hex);
               } else {
                  sb.append(c);
               }
         }
      }
      return sb.append('"').toString();
   }

   // ---- reader ----

   // Parses one complete JSON value; nothing but white space may follow it.
   static Object parse(String text) throws AppException {
      if(text == null) {
         throw new AppException("No JSON text.");
      }
      // A one-element array lets every reader advance one shared cursor that its caller then sees.
      int[] at = new int[1];
      Object value = readValue(text, at);
      // Trailing white space is skipped; any other character left, such as the second value in "1
      // 2", raises Unexpected text.
      if(skip(text, at) < text.length()) {
         throw syntaxError("Unexpected text", at);
      }
      return value;
   }

   private static AppException syntaxError(String message, int[] at) {
      // The reported position is the zero-based value of at[0] when the error was raised.
      return new AppException(message + " at character " + at[0]);
   }

   private static int skip(String s, int[] at) {
      int i = at[0];
      // Every character at or below space counts as white space, control characters included;
      // at[0] is moved past them and also returned.
      while(i < s.length() && s.charAt(i) <= ' ') {
         ++i;
      }
      at[0] = i;
      return i;
   }

   // the next non-blank character, or 0 at the end
   private static char peek(String s, int[] at) {
      int i = skip(s, at);
      // Char 0 matches no structural character, so at the end of the text readValue falls through
      // to the bare-word scan and reports Missing value.
      return i < s.length() ? s.charAt(i) : 0;
   }

   private static Object readValue(String s, int[] at) throws AppException {
      char c = peek(s, at);
      // start is the first non-blank position, where a bare word such as true or 12 begins.
      int start = at[0];
      if(c == '{') {
         JSONObject object = new JSONObject();
         ++at[0];
         if(peek(s, at) == '}') {
            ++at[0];
            return object;
         }
         while(true) {
            // Keys must be quoted, so an unquoted key or a trailing comma such as {"a":1,} fails
            // here.
            if(peek(s, at) != '"') {
               throw syntaxError("Expected a key", at);
            }
            String key = readString(s, at);
            if(peek(s, at) != ':') {
               throw syntaxError("Expected ':' after a key", at);
            }
            ++at[0];
            // A repeated key keeps the last value read.
            object.map.put(key, readValue(s, at));
            c = peek(s, at);
            // The cursor passes the separator before it is checked, so an error position is one
            // beyond the offending character.
            ++at[0];
            if(c == '}') {
               return object;
            }
            if(c != ',') {
               throw syntaxError("Expected ',' or '}'", at);
            }
         }
      }
      if(c == '[') {
         JSONArray list = new JSONArray();
         ++at[0];
         // Only an empty array returns at once; after a comma a value must follow, so [1,] ends in
         // Missing value on the ']'.
         if(peek(s, at) == ']') {
            ++at[0];
            return list;
         }
         while(true) {
            list.add(readValue(s, at));
            c = peek(s, at);
            ++at[0];
            if(c == ']') {
               return list;
            }
            if(c != ',') {
               throw syntaxError("Expected ',' or ']'", at);
            }
         }
      }
      if(c == '"') {
         return readString(s, at);
      }
      int end = start;
      // A bare word runs until a structural character, a quote or white space, so "12]" yields 12
      // and leaves the cursor on the ']'.
      while(end < s.length() && ",:]}[{\"".indexOf(s.charAt(end)) < 0 && s.charAt(end) > ' ') {
         ++end;
      }
      String word = s.substring(start, end);
      at[0] = end;
      if(word.length() == 0) {
         throw syntaxError("Missing value", at);
      }
      if(word.equals("true")) {
         return Boolean.TRUE;
      }
      if(word.equals("false")) {
         return Boolean.FALSE;
      }
      if(word.equals("null")) {
         return NULL;
      }
      try {
         // Words with no '.', 'e' or 'E' are tried as integers first: 42 becomes Integer 42,
         // 3000000000 exceeds the int range and becomes Long, and a 25-digit number overflows long
         // and falls through to Double.
         if(word.indexOf('.') < 0 && word.indexOf('e') < 0 && word.indexOf('E') < 0) {
            try {
               long n = Long.parseLong(word);
               if(n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE) {
                  return new Integer((int)n);
               }
               return new Long(n);
            } catch (NumberFormatException e) {
               // too big for a long: read it as a double below
            }
         }
         // Reached by decimals, exponents and integers too large for long; a word no parser
         // accepts, such as tru, ends in Bad value.
         return new Double(Double.parseDouble(word));
      } catch (NumberFormatException e) {
         throw syntaxError("Bad value '" + word + "'", at);
      }
   }

   // reads a quoted string; at[0] is on the opening quote
   private static String readString(String s, int[] at) throws AppException {
      StringBuffer sb = new StringBuffer();
      // i starts one past the opening quote; at[0] is only updated on return or on error.
      int i = at[0] + 1;
      while(true) {
         if(i >= s.length()) {
            at[0] = i;
            throw syntaxError("Unterminated string", at);
         }
         char c = s.charAt(i++);
         if(c == '"') {
            // On return, at[0] is one past the closing quote.
            at[0] = i;
            return sb.toString();
         }
         if(c != '\\') {
            sb.append(c);
            continue;
         }
         if(i >= s.length()) {
            // A backslash as the last character goes back to the loop, which then reports
            // Unterminated string.
            continue;
         }
         c = s.charAt(i++);
         switch(c) {
            case 'b':
               sb.append('\b');
               break;
            case 't':
               sb.append('\t');
               break;
            case 'n':
               sb.append('\n');
               break;
            case 'f':
               sb.append('\f');
               break;
            case 'r':
               sb.append('\r');
               break;
            case 'u':
               try {
                  // Exactly four hex digits must follow u: if fewer than four remain, substring
                  // throws, and non-hex text makes parseInt throw, both reported as Illegal
                  // escape; for example, 0041 gives 'A'.
                  sb.append((char)Integer.parseInt(s.substring(i, i + 4), 16));
               } catch (RuntimeException e) {
                  at[0] = i;
                  throw syntaxError("Illegal escape", at);
               }
               i += 4;
               break;
            case '"':
            case '\\':
            case '/':
               // These three escaped characters stand for themselves.
               sb.append(c);
               break;
            default:
               at[0] = i;
               throw syntaxError("Illegal escape", at);
         }
      }
   }
}
