package net.garnetor.garnetor_android.misc.util;

public class SmartArray<T> {

    private final T[] mItems;

    public SmartArray(T[] items) {
        mItems = items;
    }

    /**
     * Joins the items with commas inside brackets, unquoted, e.g. "(a,b)"; null or empty gives "()".
     */
    public String toStringWithBracketsNonEscaped() {
        StringBuilder sb = new StringBuilder("(");
        if (mItems != null) {
            for (int i = 0; i < mItems.length; i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(mItems[i]);
            }
        }
        return sb.append(")").toString();
    }
}
