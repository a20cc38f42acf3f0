/*
 * Keeps named files in the MIDP record store "fgfs": each file's bytes go in their own record, and
 * record 1 holds an index giving the name, record id and size of every file. open must run before
 * the other calls, because they read the index array it sets; it creates the store with an empty
 * index or loads the existing one. loadFile searches the archives first, then classpath resources
 * for names missing from the index, and then the store. saveFile and deleteFile write or remove a
 * record and then rewrite the whole index.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

class FileStore
{
    /**
     * In-memory copy of the index in record 1; saveIndex writes it back after each change.
     */
    private StoredRecord[] records;
    int[] ids = new int[5];
    /**
     * loadFile searches these before the store, over the first archiveCount slots only.
     */
    FileArchive[] archives = new FileArchive[5];
    int archiveCount;
    /**
     * The index record is padded with zeros up to this many bytes.
     */
    int minRecordSize;
    /**
     * When false, saveIndex skips writing and reports success.
     */
    private boolean saveEnabled = true;
    /**
     * One index entry: the file name, the id of the record holding its bytes, and the size
     * recorded when it was saved. writeTo and readFrom use the same field order, a UTF name and
     * then two ints, and swallow I/O errors.
     */
    class StoredRecord
    {
        FeatureFlags name;
        int recordId;
        int size;
        void writeTo(DataOutputStream stream)
        {
            try
            {
                stream.writeUTF(name.getText());
                stream.writeInt(recordId);
                stream.writeInt(size);
            }
            catch (Exception exception)
            {
            }
        }

        void readFrom(DataInputStream stream)
        {
            try
            {
                name = new FeatureFlags(stream.readUTF());
                recordId = stream.readInt();
                size = stream.readInt();
            }
            catch (Exception exception)
            {
            }
        }

    }
    public FileStore()
    {
        minRecordSize = 200;
    }
    public void open()
    {
        archiveCount = 0;
        // listRecordStores returns null when the suite has no stores, hence the null check.
        String[] storeNames = RecordStore.listRecordStores();
        boolean found = false;
        if (storeNames != null)
        {
            for (int index = 0; index < storeNames.length; index++)
            {
                if (storeNames[index].equals("fgfs"))
                {
                    found = true;
                }
            }
        }
        if (!found)
        {
            records = new StoredRecord[0];
            // In a new store the first record added gets id 1, so the empty index written here
            // lands in record 1, where loadIndex looks for it.
            saveIndex();
        }
        else
        {
            loadIndex();
        }
    }
    public DataBuffer loadFile(String name)
    {
        // Iterates archiveCount archive slots; open sets archiveCount to zero.
        for (int i = 0; i < archiveCount; i++)
        {
            DataBuffer data = archives[i].readFile(name);
            if (data != null)
            {
                return data;
            }
        }

        InputStream input = null;
        try
        {
            // Names absent from the index are read as classpath resources, so a stored file takes
            // precedence over a bundled one of the same name.
            int id = findRecordId(name);
            if (id == -1)
            {
                // Example: a name such as help.txt is looked up as /help.txt at the classpath
                // root.
                String path = new StringBuffer().append("/").append(name).toString();
                input = getClass().getResourceAsStream(path);
                if (input == null)
                {
                    return null;
                }
                DataInputStream dataIn = new DataInputStream(input);
                int size = dataIn.available();
                // available() may report zero for a resource stream, so the data is then read byte
                // by byte until the end; otherwise it is read in chunks of that size until the end,
                // since available() need not count the whole resource.
                if (size <= 0)
                {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    int value;
                    while ((value = dataIn.read()) != -1)
                    {
                        buffer.write(value);
                    }
                    byte[] bytes = buffer.toByteArray();
                    DataBuffer data = new DataBuffer();
                    data.wrap(bytes, bytes.length);
                    return data;
                }
                else
                {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream(size);
                    byte[] chunk = new byte[size];
                    int count;
                    while ((count = dataIn.read(chunk, 0, size)) != -1)
                    {
                        buffer.write(chunk, 0, count);
                    }
                    byte[] bytes = buffer.toByteArray();
                    DataBuffer data = new DataBuffer();
                    data.wrap(bytes, bytes.length);
                    return data;
                }
            }
            // A record that cannot be read gives null.
            byte[] bytes = readRecord(id);
            if (bytes == null)
            {
                return null;
            }
            DataBuffer data = new DataBuffer();
            data.wrap(bytes, bytes.length);
            return data;
        }
        catch (Exception e)
        {
            // Any I/O or store error gives null; the finally block still closes a resource stream.
            return null;
        }
        finally
        {
            if (input != null)
            {
                try
                {
                    input.close();
                }
                catch (Exception exception)
                {
                }
            }
        }
    }
    public boolean saveFile(String name, DataBuffer data)
    {
        // Saves the whole buffer, from byte 0 up to data.length.
        return saveFileRange(name, data, 0, data.length);
    }
    public boolean saveFileRange(String name, DataBuffer data, int offset, int length)
    {
        // A new name gets a freshly added record and a new index entry; a known name has its
        // existing record overwritten in place.
        int index = findRecordIndex(name);
        if (index == -1)
        {
            StoredRecord record = new StoredRecord();
            record.name = new FeatureFlags(name);
            record.size = data.length;
            // Passing -1 makes writeRecord add a new record, because hasRecord finds no record
            // with that id.
            record.recordId = writeRecord(data.bytes, offset, length, -1);
            if (record.recordId == -1)
            {
                System.out.println("New file did not write");
                return false;
            }
            addRecord(record);
        }
        else
        {
            records[index].size = data.length;
            if (writeRecord(data.bytes, offset, length, records[index].recordId) == -1)
            {
                System.out.println("Replace file did not write");
                return false;
            }
        }
        // The file's bytes are written before the index, and the result reports whether the index
        // write succeeded.
        return saveIndex();
    }
    public void deleteFile(String name)
    {
        int id = findRecordId(name);
        if (id == -1)
        {
            return;
        }
        // Store errors while deleting are ignored; the entry still leaves the index and the index
        // is rewritten.
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("fgfs", false);
            store.deleteRecord(id);
        }
        catch (Exception exception)
        {
        }
        finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception exception)
                {
                }
            }
        }
        // removeRecord expects this id in the index exactly once; findRecordId has just shown that
        // it is present.
        removeRecord(id);
        saveIndex();
    }
    /**
     * Returns the record id of the first entry with that name, or -1.
     */
    private int findRecordId(String name)
    {
        int id = -1;
        for (int index = 0; index < records.length; index++)
        {
            if (records[index].name.equalsText(name))
            {
                return records[index].recordId;
            }
        }
        return id;
    }
    private int findRecordIndex(String name)
    {
        for (int i = 0; i < records.length; i++)
        {
            if (records[i].name.equalsText(name))
            {
                return i;
            }
        }
        return -1;
    }
    // The index of stored files lives in record 1, padded to at least minRecordSize bytes; false
    // when it could not be written
    public boolean saveIndex()
    {
        if (!saveEnabled)
        {
            return true;
        }
        try
        {
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(bytesOut);
            // Layout: the entry count, then each entry's UTF name, record id and size.
            dataOut.writeInt(records.length);
            for (int i = 0; i < records.length; i++)
            {
                records[i].writeTo(dataOut);
            }
            byte[] bytes = bytesOut.toByteArray();
            if (bytes.length < minRecordSize)
            {
                // Example: a 40-byte index is copied into 200 zeroed bytes. loadIndex reads only
                // the counted entries, so the trailing zeros are ignored.
                byte[] padded = new byte[minRecordSize];
                System.arraycopy(bytes, 0, padded, 0, bytes.length);
                return writeRecord(padded, 0, padded.length, 1) != -1;
            }
            else
            {
                return writeRecord(bytes, 0, bytes.length, 1) != -1;
            }
        }
        catch (Exception exception)
        {
        }
        return false;
    }
    /**
     * A store that cannot be read is deleted and started again with an empty index.
     */
    public void loadIndex()
    {
        try
        {
            // When the store has no records readRecord gives null, and the stream constructor then
            // throws, so that case also ends in the reset below.
            byte[] bytes = readRecord(1);
            ByteArrayInputStream bytesIn = new ByteArrayInputStream(bytes);
            DataInputStream dataIn = new DataInputStream(bytesIn);
            // The count read first sizes the array; each entry is then read in the order writeTo
            // wrote it.
            records = new StoredRecord[dataIn.readInt()];
            for (int i = 0; i < records.length; i++)
            {
                records[i] = new StoredRecord();
                records[i].readFrom(dataIn);
            }
        }
        catch (Exception exception)
        {
            records = new StoredRecord[0];
            try
            {
                // The store is deleted before saveIndex, so the fresh index is again the first
                // record added, id 1.
                RecordStore.deleteRecordStore("fgfs");
            }
            catch (Exception e)
            {
            }
            saveIndex();
        }
    }
    public byte[] readRecord(int recordId)
    {
        RecordStore store = null;
        try
        {
            // Opened without create, so a missing store throws and gives null. An empty store also
            // gives null without a read.
            store = RecordStore.openRecordStore("fgfs", false);
            if (store.getNumRecords() > 0)
            {
                return store.getRecord(recordId);
            }
            return null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception exception)
                {
                }
            }
        }
    }
    /**
     * Overwrites recordId if that record exists; otherwise adds a new record and returns the id
     * the store assigned. Returns -1 on any failure. The store is created if missing and is closed
     * again in every case.
     */
    public int writeRecord(byte[] bytes, int offset, int length, int recordId)
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("fgfs", true);
            if (hasRecord(store, recordId))
            {
                store.setRecord(recordId, bytes, offset, length);
            }
            else
            {
                recordId = store.addRecord(bytes, offset, length);
            }
            return recordId;
        }
        catch (Exception exception)
        {
        }
        finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception exception)
                {
                }
            }
        }
        return -1;
    }
    /**
     * getRecordSize throws for an id with no record, and this turns that into false.
     */
    public boolean hasRecord(RecordStore store, int recordId)
    {
        try
        {
            store.getRecordSize(recordId);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
    /**
     * Copies the index into an array one longer, with the new entry last.
     */
    public void addRecord(StoredRecord record)
    {
        StoredRecord[] newRecords = new StoredRecord[records.length + 1];
        for (int i = 0; i < records.length; i++)
        {
            newRecords[i] = records[i];
        }

        newRecords[records.length] = record;
        records = newRecords;
    }
    public void removeRecord(int recordId)
    {
        // Precondition: exactly one entry has this id, since the result is sized one shorter than
        // the index.
        StoredRecord[] newRecords = new StoredRecord[records.length - 1];
        int j = 0;
        for (int i = 0; i < records.length; i++)
        {
            if (records[i].recordId != recordId)
            {
                newRecords[j] = records[i];
                j++;
            }
        }

        records = newRecords;
    }
}
