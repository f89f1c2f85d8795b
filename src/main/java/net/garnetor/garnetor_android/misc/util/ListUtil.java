package net.garnetor.garnetor_android.misc.util;

import java.util.ArrayList;
import java.util.List;

public class ListUtil {

    /**
     * Returns a new list with the array's values in order; a null array gives an empty list.
     */
    public static List<Integer> intArrayToList(int[] array) {
        List<Integer> list = new ArrayList<>();
        if (array != null) {
            for (int value : array) {
                list.add(value);
            }
        }
        return list;
    }
}
