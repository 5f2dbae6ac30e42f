/*
 * Records frames into a .MED file. createFile writes the header and a placeholder short for the
 * frame count; when header.indexExist is 1, it also writes a reserved block of 3600 empty ints and
 * opens a separate .index file. writeIndex logs each frame's start offset to the index file and
 * counts frames, while writeData and flushData append payload. closeFiles reopens the data file,
 * writes frameCount at offset dataLength, copies the index contents onto the end and deletes the
 * index file. verifyFiles performs the same completion for a .MED file whose .index file still
 * exists on disk.
 */
package com.dallatec.reader;

import com.zalratec.exception.NoIndexFileException;
import com.zalratec.exception.UnknowFileException;
import com.zalratec.exception.UnknowVersionException;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

public final class MedFileRecorder {

    RecordHeader header;
    MedFile dataFile;
    MedFile indexFile;
    /**
     * Filled in the constructor from header.typeIds; isAllowed only tests membership.
     */
    HashSet<Byte> allowedBytes = new HashSet<Byte>();
    /**
     * Length of the header bytes, which is also the offset of the frame-count short that
     * closeFiles overwrites.
     */
    long dataLength;
    /**
     * Starts at -1 and writeIndex increments it, so after three writeIndex calls it holds 2.
     */
    short frameCount = -1;
    /**
     * Top bit of an index entry: a frame start at offset 100 is stored as 0x80000064, so offsets
     * must stay below 2^31.
     */
    static final int INDEX_FLAG = 0x80000000;
    String fileName;

    private MedFileRecorder(RecordHeader header) {
        this.header = header;
        getFile();
    }

    private void getFile() {
        byte[] ids = header.typeIds;
        for (int i = 0; i < ids.length; ++i) {
            allowedBytes.add(ids[i]);
        }
    }

    private boolean isAllowed(byte id) {
        return allowedBytes.contains(id);
    }

    private void setFileName(String name) {
        this.fileName = name;
    }

    /**
     * fileName must be set through setFileName first, because both display names are built from
     * it; path has no extension, as .MED and .index are appended.
     */
    private synchronized void createFile(String path) throws IOException {
        System.out.println("createFile  --name=" + path);
        dataFile = new MedFile();
        dataFile.name = fileName + " main "; //创建一个MED文件
        boolean createok = dataFile.createFile(path + ".MED");
        System.out.println("createFile  --createok=" + createok);

        dataFile.open();
        // write header
        byte[] data = header.toBytes();
        dataFile.write(data);
        dataLength = data.length;

        // mark data start
        dataFile.writeEmptyShort();

        // initialize index file
        if (header.indexExist == 1) {
            // allocate index data
            for (long i = 0; i < 3600; ++i) {
                dataFile.writeEmptyInt();
            }

            // initialize index file
            indexFile = new MedFile();
            indexFile.name = fileName + " index "; //创建第二个文件
            indexFile.createFile(path + ".index");
            indexFile.open();
        }

        dataFile.flush();
    }

    private String getDataPath() {
        return dataFile.file.getAbsolutePath();
    }

    private synchronized void writeIndex(boolean start) throws IOException {
        if (indexFile != null) {
            int mark = (int) dataFile.getPosition();
            if (start) {
                mark = (int) (mark | INDEX_FLAG);
            }
            indexFile.writeInt(mark); // append data
        }

        // a new frame begins
        ++frameCount;
    }

    private synchronized void writeData(byte[] b) throws IOException {
        dataFile.write(b);
    }

    private synchronized void flushData() throws IOException {
        dataFile.flush();
    }

    /**
     * The data file is closed and reopened before seeking back to dataLength. The index is then
     * copied in 1024-byte chunks, writing only the nbytes each read returned, and the index file
     * is deleted afterwards.
     */
    private synchronized void closeFiles() throws IOException {
        // rewind and write length
        dataFile.close();
        dataFile.open();
        dataFile.seek(dataLength);
        // write count
        dataFile.writeShort(frameCount);

        // append index to the end of the data file
        if (indexFile != null) {
            indexFile.close();
            indexFile.open();
            indexFile.seek(0);
            long len = indexFile.length();
            for (long i = 0; i < len; ) {
                byte b[] = new byte[1024];
                int nbytes = indexFile.read(b);
                if (nbytes == -1) {
                    break;
                }
                i += nbytes;
                dataFile.write(b, nbytes);
                dataFile.flush();
            }

            indexFile.close();
            indexFile.delete();
            indexFile = null;
        }

        dataFile.close();
    }

    private long getDataSize() {
        return dataFile.file.length();
    }

    /**
     * Deletes the data file and, if one is still open, the index file.
     */
    private synchronized void flush() throws IOException {
        dataFile.delete();
        if (indexFile != null) {
            indexFile.delete();
        }
    }

    /**
     * path names the .MED file, and the index path swaps the text after the last dot, so
     * /x/rec.MED becomes /x/rec.index; a path without a dot makes subSequence throw.
     */
    private static void verifyFiles(String path) throws UnknowFileException,
            UnknowVersionException, IOException, NoIndexFileException {

        // check the raw file
        File rawFile = new File(path);
        if (!rawFile.exists()) {
            // A missing data file is also reported as NoIndexFileException, carrying the missing
            // File.
            throw new NoIndexFileException(rawFile);
        }

        // check the index file
        String indexPath = path
                .subSequence(0, path.lastIndexOf('.')) + ".index";
        File indexFile = new File(indexPath);
        if (!indexFile.exists()) {
            throw new NoIndexFileException(indexFile);
        }

        // count (frame count)
        EcgReader reader = new EcgReader();
        reader.open(path);
        // The reader's duration is used as the offset for the count short, and the count is the
        // index size divided by 4, so a 40-byte index gives 10.
        int dataLength = reader.duration;
        reader.release();
        int count = (int) (indexFile.length() / 4);

        // 写入.med文件
        MedFile writer = new MedFile();
        writer.openFile(rawFile);
        writer.seek(dataLength);
        writer.writeShort((short) count);

        // append index file to the end of the data file
        MedFile reItem = new MedFile();
        reItem.openFile(indexFile);
        long total = reItem.length();
        for (long i = 0; i < total; ) {
            byte b[] = new byte[1024];
            int nbytes = reItem.read(b);
            if (nbytes == -1) {
                break;
            }
            i += nbytes;

            writer.write(b, nbytes);
            writer.flush();
        }

        reItem.close();
        reItem.delete();

        // rewind to the start position
        writer.close();
    }
}
