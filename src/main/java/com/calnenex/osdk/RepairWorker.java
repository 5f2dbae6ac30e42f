/*
 * Converts and exports pending ECG records on a background thread, then removes the files and
 * database rows of records whose status has reached 41 or more. The constructor loads the pending
 * entries from the store once and starts the thread when any exist. The thread walks that list,
 * calling convertItem for entries in state 11 and exportItem for entries in state 12 below status
 * 41, and pauses one second per entry. The shared AtomicBoolean running lets stop end the walk
 * between entries. Conversion appends the sibling .index file to the data file and fills the
 * entry's header fields, and each step writes the entry back through the store.
 */
package com.calnenex.osdk;

import com.b.device.EcgTypeMapper;
import com.calnenex.data.RecordEntry;
import com.calnenex.data.RecordDatabase;
import com.calnenex.data.TimeFormatter;
import com.calnenex.export.EntryExporter;
import com.dallatec.reader.EcgReader;
import com.dallatec.reader.MedFile;
import com.dallatec.reader.RecordHeader;
import com.zalratec.exception.NoIndexFileException;
import com.zalratec.exception.UnknowFileException;
import com.zalratec.exception.UnknowVersionException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RepairWorker {
	/**
	 * The literals 11 and 12 tested in the loops below are these STATE_CONVERTING and
	 * STATE_CONVERTED values.
	 */
	public static final int STATE_RAW = 10;
	public static final int STATE_CONVERTING = 11;
	public static final int STATE_CONVERTED = 12;

	public static final int TYPE_SOURCE = 21;
	public static final int TYPE_TARGET = 22;

	/**
	 * Raw list filled once by the constructor from loadPending; every pass walks this same
	 * snapshot, so entries added to the store afterwards are not seen.
	 */
	ArrayList items;

	RecordDatabase store;

	/**
	 * Shared between the caller's thread and the worker thread; the worker reads it before each
	 * entry, so clearing it stops the walk at the next entry boundary.
	 */
	AtomicBoolean running = new AtomicBoolean(false);

	String baseDir;
	private Thread thread;
	private UserSession listener;

	public RepairWorker(String baseDir, RecordDatabase store, UserSession listener) {
		this.store = store;
		this.baseDir = baseDir;
		this.listener = listener;
		listener.reload();

		items = this.store.loadPending();

		// An empty pending list starts no thread at all.
		if (items.size() > 0) {
			startRepair();
		}
	}

	private void startRepair()
	{
		// The check keeps a second call from starting another thread while one is marked running.
		if (!this.running.get()) {
			this.running.set(true);

			this.thread = new Thread(this.repairTask, "Repair");
			this.thread.start();
		}
	}

	public final void stop()
	{
		// Only clears the flag; the thread is neither interrupted nor joined, so it finishes its
		// current entry and sleep, and then still runs the cleanup pass, which does not test the
		// flag.
		this.running.set(false);
		this.thread = null;
	}

	Runnable repairTask = new Runnable()
	{
		public final void run()
		{
			RepairWorker alias = RepairWorker.this;
			if (alias.running.get()) {
				for (RecordEntry entry : (ArrayList<RecordEntry>) alias.items) {
					if (!alias.running.get()) {
						break;
					}
					if (entry != null) {
						// Conversion sets state to 12 on success, so the test below lets the same
						// entry be exported in this pass rather than a later one.
						if (entry.state == 11) {
							alias.convertItem(entry);
							alias.store.update(entry);
						}
						// Status 41 and above marks entries for removal; this includes 42, which
						// exportItem sets when export fails.
						if ((entry.status < 41) && (entry.state == 12)) {
							alias.exportItem(entry);
						}
					}
					// The one-second pause follows every entry, null ones included.
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// Remove the files of entries whose status is 41 or higher
				for (Iterator iterator = alias.items.iterator(); iterator
						.hasNext();) {
					RecordEntry entry = (RecordEntry) iterator.next();

					if (entry.status < 41) {
						continue;
					}
					// A data or converted file that is absent counts as deleted; the export file's
					// delete result is ignored, so only the first two decide whether the row is
					// dropped.
					String filePath = alias.resolvePath(entry);
					boolean dataDeleted = true;
					File file = new File(filePath);
					if (file.exists()) {
						dataDeleted = file.delete();
					}
					filePath = entry == null ? null : entry
							.getConvertedPath(alias.baseDir);
					boolean convertedDeleted = true;

					file = new File(filePath);

					if (file.exists()) {
						convertedDeleted = file.delete();
					}

					filePath = entry == null ? null : entry
							.getExportPath(alias.baseDir);

					file = new File(filePath);

					if (file.exists()) {
						file.delete();
					}
					// If either delete fails, the row stays in the store and only the files that
					// were deleted are gone.
					if ((dataDeleted) && (convertedDeleted)) {
						alias.store.delete(entry.id);
					}
				}
			}
		}
	};

	/**
	 * Runs the same two passes as repairTask on the calling thread: convert and export each entry,
	 * then delete the files and rows of entries at status 41 or more.
	 */
	private void processAll()
	{
		RepairWorker alias = this;
		for (RecordEntry entry : (ArrayList<RecordEntry>) alias.items) {
			if (!alias.running.get()) {
				break;
			}
			if (entry != null) {
				if (entry.state == 11) {
					alias.convertItem(entry);
					alias.store.update(entry);
				}
				if ((entry.status < 41) && (entry.state == 12)) {
					alias.exportItem(entry);
				}
			}
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		for (Iterator iterator = alias.items.iterator(); iterator
				.hasNext();) {
			RecordEntry entry = (RecordEntry) iterator.next();

			if (entry.status < 41) {
				continue;
			}
			String filePath = alias.resolvePath(entry);
			boolean dataDeleted = true;
			File file = new File(filePath);
			if (file.exists()) {
				dataDeleted = file.delete();
			}
			filePath = entry == null ? null : entry.getConvertedPath(alias.baseDir);
			boolean convertedDeleted = true;

			file = new File(filePath);

			if (file.exists()) {
				convertedDeleted = file.delete();
			}

			filePath = entry == null ? null : entry
					.getExportPath(alias.baseDir);

			file = new File(filePath);

			if (file.exists()) {
				file.delete();
			}
			if ((dataDeleted) && (convertedDeleted))
				alias.store.delete(entry.id);
		}
	}

	/**
	 * Only the cleanup pass of repairTask, applied to the loaded list.
	 */
	private void deleteExpired()
	{
		RepairWorker alias = this;

		for (Iterator iterator = alias.items.iterator(); iterator
				.hasNext();) {
			RecordEntry entry = (RecordEntry) iterator.next();
			if (entry.status < 41) {
				continue;
			}
			String filePath = alias.resolvePath(entry);
			boolean dataDeleted = true;
			File file = new File(filePath);
			if (file.exists()) {
				dataDeleted = file.delete();
			}
			filePath = entry == null ? null : entry
					.getConvertedPath(alias.baseDir);
			boolean convertedDeleted = true;

			file = new File(filePath);

			if (file.exists()) {
				convertedDeleted = file.delete();
			}

			filePath = entry == null ? null : entry
					.getExportPath(alias.baseDir);

			file = new File(filePath);

			if (file.exists()) {
				file.delete();
			}
			if ((dataDeleted) && (convertedDeleted))
				alias.store.delete(entry.id);
		}
	}

	/**
	 * Only the convert-and-export pass, stopping early when running is cleared.
	 */
	private void processPending() {
		for (RecordEntry entry : (ArrayList<RecordEntry>) items) {
			if (!running.get()) {
				break;
			}
			if (entry != null) {
				if (entry.state == 11) {
					convertItem(entry);
					store.update(entry);
				}

				if ((entry.status < 41) && (entry.state == 12)) {
					exportItem(entry);
				}
			}
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handles one entry with the same steps as convertItem followed by exportItem, but without
	 * finally blocks; an IOException during the merge still falls through to reading the header,
	 * and a failed export sets status 42.
	 */
	private void repairItem(RecordEntry entry) {
		if (entry == null) {
			return;
		}

		if (entry.state == 11) {
			RecordEntry current = entry;
			RepairWorker worker = this;
			String path = resolvePath(current);
			try {
				String filePath = path;
				File file = new File(filePath);
				if (!file.exists()) {
					NoIndexFileException missing = new NoIndexFileException(file);
					throw missing;
				}
				// For a path such as "r/a.dat" this gives "r/a.index"; only the text after the
				// last dot is replaced.
				int dotIndex = filePath.lastIndexOf('.');
				filePath = filePath.subSequence(0, dotIndex) + ".index";
				file = new File(filePath);
				if (!file.exists()) {
					NoIndexFileException missing = new NoIndexFileException(file);
					throw missing;
				}
				EcgReader reader = new EcgReader();

				reader.open(path);
				int dataSize = reader.duration;
				reader.release();
				short indexCount = (short) (int) (file.length() / 4L);
				MedFile dataFile = new MedFile();
				dataFile.openFile(new File(path));
				dataFile.seek(dataSize);
				dataFile.writeShort(indexCount);
				MedFile indexFile = new MedFile();
				indexFile.openFile(file);
				long copied = 0L;
				long total = indexFile.length();
				while (copied < total) {
					byte[] buffer = new byte[1024];
					int count = indexFile.read(buffer);
					if (count == -1) {
						break;
					}
					copied += count;
					dataFile.write(buffer, count);
					dataFile.flush();
				}
				indexFile.close();

				indexFile.delete();
				dataFile.close();
			} catch (UnknowFileException ex) {
				ex.printStackTrace();
			} catch (UnknowVersionException ex) {
				ex.printStackTrace();
			} catch (NoIndexFileException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			try {
				RecordEntry updated = current;
				EcgReader reader = new EcgReader();

				reader.open(path);
				RecordHeader header = reader.getRecord();
				updated.serial = (String.valueOf(header.serialNo));

				updated.startTime = (TimeFormatter.format(String.valueOf(header.recordTime)));

				short sampleRate = (short) EcgTypeMapper.codeToSampleRate(header.sampleRates[0]);
				long sampleCount = reader.getLength();
				updated.sampleRate = String.valueOf(sampleRate);
				updated.sampleCount = String.valueOf(sampleCount);
				updated.state = 12;
				reader.release();
			} catch (UnknowFileException ex) {
				ex.printStackTrace();
			} catch (UnknowVersionException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			// The entry is written back twice, since current and entry are the same object.
			worker.store.update(current);
			store.update(entry);
		}

		if (entry.status >= 41) {
			return;
		}

		if (entry.state == 12) {
			RecordEntry current = entry;
			RepairWorker worker = this;
			if (current != null) {
				boolean exported = false;
				try {
					EntryExporter.export(current,
							worker.baseDir);
					worker.store.update(current);
					exported = true;
				} catch (UnknowFileException ex) {
					ex.printStackTrace();
				} catch (UnknowVersionException ex) {
					ex.printStackTrace();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				if (!exported) {
					current.status = 42;
					worker.store.update(current);
				}
			}
		}
	}

	/**
	 * Merges the index file into the data file, then reads the header to fill serial, startTime,
	 * sampleRate and sampleCount and set state 12, saving the entry at the end. A missing file or
	 * an unknown file or version is only printed and the header step still runs; an IOException
	 * during the merge returns before either, leaving the entry at state 11 and unsaved.
	 */
	final void convertItem(RecordEntry entry) {
		RecordEntry current = entry;
		RepairWorker worker = this;
		String path = resolvePath(current);
		try {
			String filePath = path;
			File file = new File(filePath);
			if (!file.exists()) {
				NoIndexFileException missing = new NoIndexFileException(file);
				throw missing;
			}
			int dotIndex = filePath.lastIndexOf('.');
			// For a path such as "r/a.dat" the index is looked up as "r/a.index".
			filePath = filePath.subSequence(0, dotIndex) + ".index";
			file = new File(filePath);
			if (!file.exists()) {
				NoIndexFileException missing = new NoIndexFileException(file);
				throw missing;
			}
			EcgReader reader = new EcgReader();

			reader.open(path);
			// reader.duration serves as the byte offset where the count and the index bytes are
			// written, so whatever follows that offset in the data file is overwritten.
			int dataSize = reader.duration;
			reader.release();
			// Write the index count after the header of the data file, then append the index file to it
			short indexCount = (short) (int) (file.length() / 4L);
			MedFile dataFile = new MedFile();
			dataFile.openFile(new File(path));
			try {
				dataFile.seek(dataSize);
				dataFile.writeShort(indexCount);
				MedFile indexFile = new MedFile();
				indexFile.openFile(file);
				try {
					long copied = 0L;
					long total = indexFile.length();
					// Copies in 1024-byte chunks and flushes after each; the loop also ends if
					// read reports end of stream before length bytes have arrived.
					while (copied < total) {
						byte[] buffer = new byte[1024];
						int count = indexFile.read(buffer);
						if (count == -1) {
							break;
						}
						copied += count;
						dataFile.write(buffer, count);
						dataFile.flush();
					}
				} finally {
					indexFile.close();
				}

				indexFile.delete();
			} finally {
				dataFile.close();
			}
		} catch (UnknowFileException ex) {
			ex.printStackTrace();
		} catch (UnknowVersionException ex) {
			ex.printStackTrace();
		} catch (NoIndexFileException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
			return;
		}
		try {
			RecordEntry updated = current;
			EcgReader reader = new EcgReader();

			reader.open(path);
			try {
				RecordHeader header = reader.getRecord();
				updated.serial = (String.valueOf(header.serialNo));

				updated.startTime = (TimeFormatter.format(String.valueOf(header.recordTime)));

				// Only the first channel's rate code is used, mapped to a rate by EcgTypeMapper.
				short sampleRate = (short) EcgTypeMapper.codeToSampleRate(header.sampleRates[0]);
				long sampleCount = reader.getLength();
				updated.sampleRate = String.valueOf(sampleRate);
				updated.sampleCount = String.valueOf(sampleCount);
				// state is set last, so an exception anywhere in the header read leaves the entry
				// at 11.
				updated.state = 12;
			} finally {
				reader.release();
			}
		} catch (UnknowFileException ex) {
			ex.printStackTrace();
		} catch (UnknowVersionException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		// Saved even when the header read failed, keeping whichever fields were set before the
		// failure.
		worker.store.update(current);
	}

	/**
	 * Returns null for a null entry; callers pass the result straight to new File.
	 */
	final String resolvePath(RecordEntry entry) {
		String result;

		if (entry != null) {
			result = entry.getDataPath(this.baseDir);
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * An unreadable file or unknown version sets status 42 and saves it; an I/O error leaves the
	 * entry for a later run. Status 42 is at least 41, so the
	 * cleanup pass will delete this entry's files.
	 */
	final void exportItem(RecordEntry entry) {
		if (entry == null) {
			return;
		}

		boolean exported = false;
		try {
			EntryExporter.export(entry, this.baseDir);
			this.store.update(entry);
			exported = true;
		} catch (UnknowFileException ex) {
			ex.printStackTrace();
		} catch (UnknowVersionException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
			return;
		}
		if (!exported) {
			entry.status = 42;
			this.store.update(entry);
		}
	}

	private String getBaseDir() {
		return baseDir;
	}

	/**
	 * Queries the store by key and keeps entries whose state field equals 22, the same number as
	 * TYPE_TARGET.
	 */
	private ArrayList findTargets(String key) {
		ArrayList found = store.query(key);
		ArrayList result = new ArrayList();
		for (RecordEntry entry : (ArrayList<RecordEntry>) found) {
			if (entry.state == 22) {
				result.add(entry);
			}
		}
		return result;
	}

	/**
	 * Collects the loaded entries at status 41 or more, the same ones the cleanup pass removes.
	 */
	private ArrayList findExpired() {
		ArrayList result = new ArrayList();
		for (RecordEntry entry : (ArrayList<RecordEntry>) items) {
			if (entry.status >= 41) {
				result.add(entry);
			}
		}
		return result;
	}

	/**
	 * Cleanup for one entry: below status 41 it does nothing; otherwise it applies the same
	 * deletion rule as the pass in repairTask.
	 */
	private void deleteItem(RecordEntry entry) {
		if (entry.status >= 41) {
			String filePath = resolvePath(entry);
			boolean dataDeleted = true;
			File file = new File(filePath);
			if (file.exists()) {
				dataDeleted = file.delete();
			}
			filePath = entry == null ? null : entry.getConvertedPath(baseDir);
			boolean convertedDeleted = true;
			file = new File(filePath);
			if (file.exists()) {
				convertedDeleted = file.delete();
			}
			filePath = entry == null ? null : entry.getExportPath(baseDir);
			file = new File(filePath);
			if (file.exists()) {
				file.delete();
			}
			if (dataDeleted && convertedDeleted) {
				store.delete(entry.id);
			}
		}
	}

	/**
	 * Null-safe wrapper around the entry's converted-path getter, resolved against baseDir.
	 */
	private String resolveConvertedPath(RecordEntry entry) {
		if (entry == null) {
			return null;
		}
		return entry.getConvertedPath(baseDir);
	}

	/**
	 * Null-safe wrapper around the entry's export-path getter, resolved against baseDir.
	 */
	private String resolveExportPath(RecordEntry entry) {
		if (entry == null) {
			return null;
		}
		return entry.getExportPath(baseDir);
	}
}
