/*
 * Joins strings with a delimiter; a null delimiter counts as empty, a null array returns null, and
 * an empty array returns "".
 */
package jp.co.cyberagent.adtech.lib;

public class ArrayUtil
{
    // string[]をカンマで分けたり（デリミッタを任意に）する
    public static String join(String delim, String[] array){
        if(delim == null)delim = "";
        if(array == null) return null;
        if(array.length <= 0) return "";
        String buf = "";
        // Adds the delimiter after every element except the last, so (",", {"a","b"}) gives "a,b".
        for(int i=0; i<array.length-1; i++){
        buf = buf.concat(array[i]).concat(delim);
        }
        return buf.concat(array[array.length-1]);
    }
}
