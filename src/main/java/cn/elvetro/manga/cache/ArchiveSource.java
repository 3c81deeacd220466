/*
 * Gives access to the entries of one zip or rar archive through ResourceProvider. getLength opens
 * the archive, and listEntries returns its file headers, sorted by name when the archive index is
 * not yet marked sorted. openEntry extracts one entry into shared memory and returns a stream over
 * it. Extracted entries stay in a StreamCache keyed by entry name, so reopening an entry, as
 * ArchivePageSource does after reading an image size, skips a second extraction. When an operation
 * reports status 3, the password stored for the archive path is applied and the operation is
 * retried once.
 */
package cn.elvetro.manga.cache;

import android.text.TextUtils;
import android.util.Log;

import cn.elvetro.common.uncompress.Archive;
import cn.elvetro.common.uncompress.ArchiveFileHeader;
import cn.elvetro.common.uncompress.ArchiveIndex;
import cn.elvetro.common.util.PasswordStore;
import cn.elvetro.manga.util.SharedMemoryFile;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

class ArchiveSource implements ResourceProvider {
    /**
     * Cache of extracted entries keyed by entry name; clear empties it when the archive is closed.
     */
    private StreamCache cache = new StreamCache(3);
    private Archive 	archive = null;

    private String 	path = null;

    @Override
    public int getLength ( final String path ) {
        int ret = 0;
        archive = Archive.getArchive ( path );
        do {
            if ( null == archive ) {
                ret = 1;
                break;
            }

            this.path = path;
            ret = archive.open();
            // 3: the archive needs a password
            if ( ret == 3 ) {
                // The password is looked up by archive path; if none is stored, or it is empty,
                // status 3 is returned unchanged.
                String curPassword = PasswordStore.getInstance().getValue( path );
                if ( !TextUtils.isEmpty( curPassword ) ) {
                    archive.setPassword( curPassword );
                    ret = archive.open();
                }
            }
        } while ( false );

        return ret ;
    }

    @Override
    public ResourceProvider.Response2 openEntry(Object item) {
        ResourceProvider.Response2 rt = null;

        do {
            if ( null == item ) {
                break;
            }

            rt = new ResourceProvider.Response2();
            rt.status = 1;
            try {
                ArchiveFileHeader	header = (ArchiveFileHeader) item;
                String ename =  header.getName();
                StreamEntry entry = (StreamEntry) cache.get(ename);
                if ( null != entry ) {
                    rt.status = 0;
                } else {
                    int size = (int) header.getSize();
                    entry = new StreamEntry();
                    entry.key = ename;
                    // The shared-memory file is sized from the header's size, cast to int.
                    entry.stream = new SharedMemoryFile(null, size );
                    entry.stream.allowPurging( false );

                    try {
                        OutputStream stream = entry.stream.getOutputStream();
                        if ( null == stream ) {
                            entry.stream.close();
                            break;
                        }

                        int ret = archive.extractFile( header, stream );
                        // 3: the entry needs a password
                        if ( ret == 3 ) {
                            String curPassword = PasswordStore.getInstance().getValue( path );
                            if ( !TextUtils.isEmpty( curPassword ) ) {
                                archive.setPassword(curPassword);
                                ret = archive.extractFile( header, stream );
                            }
                        }

                        stream.close();
                        rt.status = ret;
                        // Only a fully successful extraction is cached; on any other status the
                        // shared memory is released at once.
                        if ( 0 == ret ) {
                            cache.put( entry );
                        } else {
                            entry.stream.close();
                        }
                    } catch ( IOException e ) {
                        // The shared memory is released before the exception is rethrown to the
                        // outer handler, which ends the call with no stream in the response.
                        entry.stream.close();
                        throw e;
                    }
                }

                // A cache hit reaches this line directly with status 0 and gets a stream over the
                // data already extracted.
                rt.stream = entry.stream.getInputStream();
            } catch ( IOException e ) {
                break;
            }
        } while ( false );

        return rt;
    }

    @Override
    public synchronized void clear() {
        if ( null != archive ) {
            archive.close();
            archive = null;
        }
        cache.clear();
    }

    @Override
    public String getName(Object item) {            // get an item's name
        String rt = null;
        do {
            if ( null == item ) {
                break;
            }

            rt = ((ArchiveFileHeader) item).getName();
        }  while ( false );

        return rt;
    }

    @Override
    public Object[] listEntries() {			    // list all item
        Object[]	entries = null;
        do {
            if ( null == archive ) {
                break;
            }

            List<ArchiveFileHeader> headers = archive.getFileHeaders();
            if ( null == headers || 1 > headers.size() ) {
                break;
            }

            String[] names = new String[headers.size()];
            HashMap<String, Integer> mapping = new HashMap<String, Integer>();
            for ( int i = 0; i < headers.size(); ++i ) {
                names [i] = headers.get(i).getName().toString();
                mapping.put(names[i], i);
            }
            //sort it and save into an index
            ArchiveIndex	indexer = new ArchiveIndex ( path );
            boolean hasProper = indexer.loadProperties();
            // Sorting happens only when the ArchiveIndex for this path has no saved properties or
            // is not marked sorted, and the sorted order is then written to the index. When the
            // index is already marked sorted, names keep the order the archive returned.
            if ( !hasProper || !indexer.isSorted() ) {
                //need save sorted
                indexer.setSorted ( true );
                try {
                    Arrays.sort( names, new NameComparator() );
                } catch ( IllegalArgumentException e ) {
                }

                for ( int i = 0; i < names.length; ++i ) {
                    indexer.addEntry( headers.get( mapping.get(names[i]) ), i );
                }
                indexer.save();									//save it
            }

            entries = new Object[headers.size()];
            for ( int i = 0; i < names.length; ++i ) {
                entries[i] = headers.get( mapping.get(names[i]) );
            }

            Log.v("extract", "all end");
        } while ( false );

        return entries;
    }

    @Override
    public boolean exists(Object item) {	    // if the item is not a file
        boolean rt = false;
        do {
            if ( null == item ) {
                break;
            }

            rt = ((ArchiveFileHeader) item).isDirectory();
        } while ( false );

        return rt;
    }
}
