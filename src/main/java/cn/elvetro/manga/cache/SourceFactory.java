/*
 * Chooses a resource provider for a path by its file extension.
 */
package cn.elvetro.manga.cache;

class SourceFactory {

    private static SourceFactory instance = new SourceFactory();
    private SourceFactory() {

    }

    static SourceFactory getInstance() {
        return instance;
    }

    /**
     * Paths ending in ".zip" or ".rar", in any case, get an ArchiveSource; any other path yields
     * null.
     */
    public ResourceProvider createSource ( final String path ) {
        ResourceProvider provider = null;
        do {
            String name  = path.toLowerCase();
            if ( name.endsWith(".zip") ) {
                provider = new ArchiveSource();
            } else if ( name.endsWith(".rar") ) {
                provider = new ArchiveSource();
            }
            //add other type of pagesource here

        } while ( false );

        return provider;
    }
}
