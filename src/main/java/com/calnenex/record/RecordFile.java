/*
 * Manages one recording as a main MED file plus an optional trend file, each written by its own
 * MedFileWriter. createRecord builds one header per file from the given EcgCommand types and
 * device id, creates the files and writes an initial flag. After that, openFiles, save, writeBlock
 * and the sync and finish calls forward to the writers, touching the trend writer whenever
 * trendEnabled is true. trendEnabled must be settled before createRecord: trendWriter stays null
 * when it is off, yet the other methods call it as soon as the flag is true.
 */
package com.calnenex.record;

import com.dallatec.reader.EcgCommand;
import com.dallatec.reader.HeaderDemo;
import com.dallatec.reader.MedFileWriter;
import com.dallatec.reader.RecordHeader;

import java.io.IOException;
import java.util.LinkedList;

public final class RecordFile {

    public String path;
    public long time;
    public MedFileWriter mainWriter;
    public MedFileWriter trendWriter;
    private long duration;
    private String name;
    private byte[] data;
    /**
     * Set by requestSave; save and flushPending() write it to the files and then clear it.
     */
    public boolean flushPending = false;
    public boolean trendEnabled = true;

    public RecordFile() {
    	
    }
    private RecordFile(boolean trendEnabled) {
    	this.trendEnabled = trendEnabled;
    }

    private void setTrendEnabled(boolean trendEnabled){
    	this.trendEnabled = trendEnabled;
    }
    private byte[] getData() {
        return data;
    }

    private void setData(byte[] data) {
        this.data = data;
    }

    private long getTime() {
        return time;
    }

    private void setTime(long time) {
        this.time = time;
    }

    private long getDuration() {
        return duration;
    }

    private void setDuration(long duration) {
        this.duration = duration;
    }

    private String getPath() {
        return path;
    }

    /**
     * Returns null until createRecord has created the main writer.
     */
    public final String getMainPath() {
    	if(mainWriter == null){
    		return null;
    	}
        return mainWriter.mainFile.file.getAbsolutePath();
    }

    private String getTrendPath() {
    	if(trendWriter == null){
    		return null;
    	}
        return trendWriter.mainFile.file.getAbsolutePath();
    }

    private void setPath(String path) {
        this.path = path;
    }

    private String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    private void createRecordFromTypes(long timezone, String name, String path, long sampleCount, byte[] andsegre, byte file_type, 
    		EcgCommand typedemo, EcgCommand type1, EcgCommand typeTrend, EcgCommand type0, byte[] deviceId) throws IOException, IllegalArgumentException {
    	// Header types are added in this list order, which differs from the parameter order: demo,
    	// 0, trend, then 1.
    	LinkedList<EcgCommand> list = new LinkedList<EcgCommand>();
    	list.add(typedemo);
    	list.add(type0);
    	list.add(typeTrend);
    	list.add(type1);
    	
    	createRecord(timezone,name,path,sampleCount,andsegre,file_type,list,deviceId);
    }
    
    public final void createRecord(long timezone, String name, String path, long sampleCount, byte[] andsegre, byte file_type, LinkedList<EcgCommand> types, byte[] deviceId) throws IOException, IllegalArgumentException {
        this.data = andsegre;
        this.time = timezone;
        this.duration = sampleCount;
        this.path = path;
        this.name = name;

        // Both headers share the "MED" bytes, the andsegre bytes, time, sample count and file
        // type. They differ only in which types they list.
        RecordHeader mainHeader = new RecordHeader("MED".getBytes(), (byte) 1, andsegre, timezone, sampleCount, file_type);
        for(EcgCommand tp : types){
        	HeaderDemo.addTypeInfo(mainHeader, tp);
        }

        HeaderDemo.setHeaderExtension(mainHeader, deviceId);

        mainWriter = new  MedFileWriter(mainHeader);
        mainWriter.name = "main";
        // File names are name followed by path plus a suffix, so name "rec" and path "01" give
        // "rec01_main" and "rec01_trend".
        mainWriter.createFile(name + path + "_main");

        if(trendEnabled){
	        RecordHeader trendHeader = new RecordHeader("MED".getBytes(), (byte) 1, andsegre, timezone, sampleCount, file_type);
	        // the trend file only carries types with an id above 20
	        for(EcgCommand tp : types){
	        	EcgCommand type = tp;
	        	if(type.typeId>20){
	        		HeaderDemo.addTypeInfo(trendHeader, type);
	        	}
	        }
        	HeaderDemo.setHeaderExtension(trendHeader, deviceId);
			trendWriter = new  MedFileWriter(trendHeader);
			trendWriter.name = "trend";
			trendWriter.createFile(name + path + "_trend");
		}

        // Writes the initial flag, which is false unless requestSave ran earlier on this object.
        save();
    }

    /**
     * Flushes buffered data, then syncs each writer.
     */
    private void stopRecording() throws IOException {
    	openFiles();
        mainWriter.sync();
        if(trendEnabled){
        	trendWriter.sync();
        }
    }

    /**
     * Flushes buffered data first, then calls finish on each writer.
     */
    public void startRecording() throws IOException {
    	openFiles();
    	mainWriter.finish();
    	if(trendEnabled){
    		trendWriter.finish();
    	}
    }

    /**
     * Sums the on-disk file lengths. Needs createRecord to have run, since the writers are used
     * without a null check.
     */
    public final long getTotalSize() {
    	if(trendEnabled){
    		return mainWriter.mainFile.file.length() + trendWriter.mainFile.file.length();
    	}else{
    		return mainWriter.mainFile.file.length();
    	}
    }

    /**
     * Flushes data, then writes the pending flag to each file and clears it, so a later save
     * writes false unless requestSave is called again.
     */
    public final void save() throws IOException {
    	openFiles();
    	mainWriter.writeFlag(flushPending);
    	if(trendEnabled){
	    	trendWriter.writeFlag(flushPending);
    	}
    	flushPending = false;
    }

    public final void openFiles() throws IOException {
    	mainWriter.flushData();
    	if(trendEnabled){
    		trendWriter.flushData();
    	}
    }

    /**
     * Same as save, minus the data flush before the flag.
     */
    private void flushPending() throws IOException {
        mainWriter.writeFlag(flushPending);
        if(trendEnabled){
        	trendWriter.writeFlag(flushPending);
        }
        flushPending = false;
    }

    /**
     * The type is narrowed to a byte, so only its low 8 bits are checked (300 becomes 44). Each
     * writer receives the block only if it accepts that byte, and a type both accept is written
     * once to each file.
     */
    private void writeBlock(int type, byte[] path) throws IOException {
        if(mainWriter.isValidByte((byte) type)){
        	mainWriter.writeData(path);
        }

        if (trendEnabled && trendWriter.isValidByte((byte) type)) {
        	trendWriter.writeData(path);
        }
    }

    /**
     * Only marks the flag; nothing reaches the files until the next save or flushPending().
     */
    private void requestSave() {
        flushPending = true;
    }
}
