package cn.velveza.health.gravidaassistant.util;

public class StringFilter {

    /**
     * Takes out symbols and spaces, keeping letters, digits and Chinese characters.
     */
    public static String filterSymbol(final String text) {
        return text.replaceAll("[^a-zA-Z0-9\\u4e00-\\u9fa5]", "");
    }

}
