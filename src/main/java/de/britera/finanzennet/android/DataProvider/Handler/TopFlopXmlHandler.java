package de.britera.finanzennet.android.DataProvider.Handler;

/**
 * Reads the top or flop list of an index: one group with one DataItem per "m" element, holding its
 * attributes (id, sn, d, t, k, r), as the index detail is read.
 */
public class TopFlopXmlHandler extends IndexDetailXmlHandler {
}
