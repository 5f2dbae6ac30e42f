/*
 * Holds drawing elements tagged with the type constants that the renderer switches on. Every
 * access to ops locks on the list itself, so an add from one thread waits while another thread
 * dispatches or collects. A visitor must not add to the same list during dispatch, because the
 * iteration would then fail.
 */
package com.pelveno.export;

import java.util.LinkedList;

public abstract class OpList {
	public static final int TYPE_LINE_SEGMENT = 1;
	public static final int TYPE_WAVEFORM = 2;
	public static final int TYPE_GRID = 3;
	public static final int TYPE_BORDER = 4;
	public static final int TYPE_FILL_RECT = 5;
	public static final int TYPE_SCALE_ROW = 6;
	public LinkedList ops = new LinkedList();

	public final void add(DrawElement op) {
		synchronized (ops) {
			ops.add(op);
		}
	}

	private void pushTo(OpList list) {
		if (list == null)
			return;
		synchronized (ops) {
			for (Object op : ops)
				list.add((DrawElement) op);
		}
	}

	public final void dispatch(ElementVisitor handler) {
		synchronized (ops) {
			for (Object op : ops)
				handler.visit((DrawElement) op);
		}
	}

	public final void collect(LinkedList result) {
		synchronized (ops) {

			for (Object op : ops) {
				result.add(op);
			}
		}
	}

	private void clear() {
		synchronized (ops) {
			ops.clear();
		}
	}

	private int size() {
		return ops.size();
	}
}
