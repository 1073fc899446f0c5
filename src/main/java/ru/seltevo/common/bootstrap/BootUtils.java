/*
 * Number parsing that falls back to a caller-supplied default on any failure, and an iterator that
 * walks a DOM NodeList yielding only element nodes.
 */
package ru.seltevo.common.bootstrap;

import java.math.BigDecimal;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Конвертация и прочие утилиты
 *
 */
class BootUtils {

    /**
     * hasNext does the advancing and caches the element, while next only returns that cache. Call
     * hasNext before each next: calling next twice returns the same element, and calling it before
     * any hasNext returns null. A null list acts as empty because length is then 0.
     */
    private static class NodeListElementIterator implements Iterator<Element> {

        protected final NodeList list;
        protected final int length;
        protected Element next;
        protected int index;

        public NodeListElementIterator(NodeList list) {
            this.list = list;
            this.length = list != null ? list.getLength() : 0;
            this.index = 0;
            this.next = null;
        }

        @Override
        public boolean hasNext() {
            Node next = null;
            // Skips non-element nodes, stopping at the end or at a null item. For [text, element,
            // text], the first call returns the element at index 1; the second skips index 2 and
            // returns false.
            do {
                if (index >= length) {
                    next = null;
                    break;
                }
            } while ((next = list.item(index++)) != null && next.getNodeType() != Node.ELEMENT_NODE);

            if (next != null) {
                this.next = (Element) next;
                return true;
            }
            this.next = null;
            return false;
        }

        @Override
        public Element next() {
            return next;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
    //-----------------------------------------------------------------------

    /**
     * Конвертация строки в целое число.
     *
     */
    public static int parseInt(final String str, final int defaultValue) {
        // Null, non-numeric or out-of-range input all raise exceptions that are caught here. For
        // example, parseInt("12a", 7) returns 7.
        try {
            return Integer.parseInt(str);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Конвертация строки в целое число.
     *
     */
    public static long parseLong(final String str, final long defaultValue) {
        try {
            return Long.parseLong(str);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Конвертация строки к BigDecimal.
     *
     */
    public static BigDecimal parseBigDecimal(final String str, final BigDecimal defaultValue) {
        try {
            return new BigDecimal(str);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Конвертация строки к float.
     *
     */
    public static float parseFloat(final String str, final float defaultValue) {
        try {
            return Float.parseFloat(str);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Конвертация строки к double.
     *
     */
    public static double parseDouble(final String str, final double defaultValue) {
        try {
            return Double.parseDouble(str);
        } catch (Exception ex) {
            return defaultValue;
        }
    }
}
