/*
 * Static registry of profile-related constants and small shared state. It holds prompt and label
 * string pairs, lookup tables for status qualifiers, genders and relationship types, and the
 * cached list, pending list and current name used across screens. The static initializer fills the
 * three lookup Vectors once, each entry being a Hashtable keyed by a code name and its translated
 * label. Lookups fall back to the first qualifier when a name or translation is blank or unknown.
 * The static fields are plain shared globals with no synchronization, so every caller sees the
 * same objects.
 */
package unnamed;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

public final class ProfileOptions {
    /**
     * Each array pairs a short prompt at index 0 with a longer one at index 1. The search array
     * adds three more strings.
     */
    public static final String[] aliasPrompts = {"按OK鍵輸入", "請輸入暱稱或電郵地址"};
    public static final String[] passwordPrompts = {"按OK鍵輸入", "請輸入密碼"};
    public static final String[] editPrompts = {"按OK鍵輸入或修改", "請輸入或修改噗文"};
    public static final String[] searchPrompts = {"按OK鍵輸入", "請輸入關鍵字", "搜尋朋友", "搜尋訊息", "搜尋失敗"};
    public static final String[] aliasLabels = {"暱稱", "請輸入暱稱"};
    public static final String[] nameLabels = {"名字", "請輸入名字"};
    public static final String[] surnameLabels = {"姓氏", "請輸入姓氏"};
    public static final String[] passwordLabels = {"密碼", "請輸入密碼"};
    public static final String[] groupNameLabels = {"群組名稱", "請輸入群組名稱"};
    /**
     * Built once in the static initializer and never modified afterwards by this class. The getter
     * returns the live Vector.
     */
    private static final Vector qualifiers;
    private static final Vector genders;
    private static final Vector relationships;
    private static Vector cachedItems;
    private static Vector pendingItems;
    private static String currentName;

    static {
        // Declared but not stored in any field, so it is not reachable outside this block.
        String[] emailLabels = {"電郵", "請輸入電子信箱地址"};
        qualifiers = new Vector();
        // Insertion order matters: index 0 ("says") is the fallback returned by the name and
        // translation lookups.
        addQualifier("says", "說", "E2560B");
        addQualifier("is", "正在", "E57C43");
        addQualifier("thinks", "想", "689CC1");
        addQualifier("feels", "覺得", "2D83BE");
        addQualifier("wonders", "好奇", "2E4E9E");
        addQualifier("was", "曾經", "525252");
        addQualifier("has", "已經", "707070");
        addQualifier("asks", "問", "8361BC");
        addQualifier("hopes", "希望", "E05BE9");
        addQualifier("will", "打算", "B46DB9");
        addQualifier("needs", "需要", "7A9A37");
        addQualifier("wishes", "期待", "5BB017");
        addQualifier("wants", "想要", "8DB241");
        addQualifier("hates", "討厭", "010101");
        addQualifier("gives", "給", "620E0E");
        addQualifier("shares", "分享", "A74949");
        addQualifier("likes", "喜歡", "CB2728");
        addQualifier("loves", "愛", "B20C0C");
        // Each qualifier also stores a six-hex-digit string under Qualifier_Background.
        addQualifier("freestyle", "自由發揮", "000000");
        genders = new Vector();
        addGender("female", "女性");
        addGender("male", "男性");
        relationships = new Vector();
        addRelationship("not_saying", "不公開");
        addRelationship("single", "單身");
        addRelationship("married", "已婚");
        addRelationship("divorced", "已離婚");
        addRelationship("engaged", "已訂婚");
        addRelationship("in_relationship", "交往中");
        addRelationship("complicated", "一言難盡");
        addRelationship("widowed", "鰥/寡");
        addRelationship("open_relationship", "開放式關係");
    }

    /**
     * Stores the caller's Vector by reference; later changes by the caller are visible through
     * getCachedItems.
     */
    public static void setCachedItems(Vector cached) {
        cachedItems = cached;
    }

    public static Vector getCachedItems() {
        return cachedItems;
    }

    private static void addQualifier(String name, String translated, String background) {
        Hashtable table = new Hashtable();
        table.put("Qualifier", name);
        table.put("Qualifier_Translated", translated);
        table.put("Qualifier_Background", background);
        qualifiers.addElement(table);
    }

    private static void addGender(String gender, String translated) {
        Hashtable table = new Hashtable();
        table.put("Gender", gender);
        table.put("Gender_Translated", translated);
        genders.addElement(table);
    }

    private static void addRelationship(String relationship, String translated) {
        Hashtable table = new Hashtable();
        table.put("Relationship", relationship);
        table.put("Relationship_Translated", translated);
        relationships.addElement(table);
    }

    public static Vector getQualifiers() {
        return qualifiers;
    }

    /**
     * A blank name skips the search. Both a blank and an unmatched name yield the first qualifier,
     * "says", so callers never get null.
     */
    public static Hashtable findQualifierByName(String name) {
        if (!TextUtils.isBlank(name)) {
            int count = qualifiers.size();
            for (int i = 0; i < count; i++) {
                Hashtable table = (Hashtable) qualifiers.elementAt(i);
                String value = (String) table.get("Qualifier");
                // Compares with equals on the stored value, so matching is case-sensitive. For
                // example, "Says" falls back to the first entry.
                if (value.equals(name)) {
                    return table;
                }
            }
        }
        return (Hashtable) qualifiers.firstElement();
    }

    public static Hashtable getQualifierAt(int index) {
        // Delegates to Vector.elementAt, so an index outside 0 to 18 throws
        // ArrayIndexOutOfBoundsException.
        return (Hashtable) qualifiers.elementAt(index);
    }

    /**
     * Reverse lookup from translated label to code name, with the same first-entry fallback. For
     * example, "想" returns "thinks", and an unknown label returns "says".
     */
    public static String qualifierNameFromTranslation(String translated) {
        if (!TextUtils.isBlank(translated)) {
            int count = qualifiers.size();
            for (int i = 0; i < count; i++) {
                Hashtable table = (Hashtable) qualifiers.elementAt(i);
                String value = (String) table.get("Qualifier_Translated");
                if (value.equals(translated)) {
                    return (String) table.get("Qualifier");
                }
            }
        }
        Hashtable first = (Hashtable) qualifiers.firstElement();
        return (String) first.get("Qualifier");
    }

    public static Hashtable getGenderAt(int index) {
        return (Hashtable) genders.elementAt(index);
    }

    public static String getGenderLabel(int index) {
        // Index 0 is female and 1 is male, following the initializer's order.
        Hashtable table = (Hashtable) genders.elementAt(index);
        return (String) table.get("Gender_Translated");
    }

    public static int getGenderCount() {
        return genders.size();
    }

    public static String computeAge(Hashtable profile) {
        String dob = (String) profile.get("date_of_birth");
        // The profile's date_of_birth string is parsed as an RFC 1123 date in the device's default
        // time zone. The year difference from now is then given the age suffix.
        Calendar calendar = DateUtil.parseRfc1123(dob, TimeZone.getDefault());
        String age = DateUtil.yearsAgo(calendar);
        return new StringBuffer(String.valueOf(age)).append("歲").toString();
    }

    public static String getCurrentName() {
        return currentName;
    }

    public static void setCurrentName(String name) {
        currentName = name;
    }

    public static Vector getPendingItems() {
        // Created lazily, so this getter never returns null unless setPendingItems stored null
        // afterwards, in which case the next call makes a fresh Vector.
        if (pendingItems == null) {
            pendingItems = new Vector();
        }
        return pendingItems;
    }

    public static void setPendingItems(Vector items) {
        pendingItems = items;
    }
}
