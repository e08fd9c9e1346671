// Stand-in for the support library's DocumentFile (not in the served support-v4 19.1.0): a file or
// folder named by a Uri, over DocumentsContract for content Uris and over java.io.File for file Uris.
package android.support.v4.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public abstract class DocumentFile {

    private final DocumentFile mParent;

    DocumentFile(DocumentFile parent) {
        mParent = parent;
    }

    public static DocumentFile fromSingleUri(Context context, Uri uri) {
        // Unlike the library, whose fromSingleUri builds a single-document file for every Uri, a
        // file Uri here gets a plain java.io.File wrapper.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return new PlainFile(null, new File(uri.getPath()));
        return new ContractDocumentFile(null, context, uri);
    }

    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        if (ContentResolver.SCHEME_FILE.equals(treeUri.getScheme())) return new PlainFile(null, new File(treeUri.getPath()));
        String strDocId = DocumentsContract.isDocumentUri(context, treeUri)
                ? DocumentsContract.getDocumentId(treeUri) : DocumentsContract.getTreeDocumentId(treeUri);
        return new ContractDocumentFile(null, context, DocumentsContract.buildDocumentUriUsingTree(treeUri, strDocId));
    }

    public DocumentFile getParentFile() {
        return mParent;
    }

    public DocumentFile findFile(String displayName) {
        for (DocumentFile file : listFiles()) {
            if (displayName.equals(file.getName())) return file;
        }
        return null;
    }

    public abstract Uri getUri();
    public abstract String getName();
    public abstract boolean isDirectory();
    public abstract boolean isFile();
    public abstract long length();
    public abstract boolean canRead();
    public abstract boolean canWrite();
    public abstract boolean exists();
    public abstract boolean delete();
    public abstract DocumentFile createFile(String mimeType, String displayName);
    public abstract DocumentFile createDirectory(String displayName);
    public abstract DocumentFile[] listFiles();

    /** A plain file or folder. */
    static class PlainFile extends DocumentFile {
        private final File mFile;

        PlainFile(DocumentFile parent, File file) {
            super(parent);
            mFile = file;
        }

        public Uri getUri() { return Uri.fromFile(mFile); }
        public String getName() { return mFile.getName(); }
        public boolean isDirectory() { return mFile.isDirectory(); }
        public boolean isFile() { return mFile.isFile(); }
        public long length() { return mFile.length(); }
        public boolean canRead() { return mFile.canRead(); }
        public boolean canWrite() { return mFile.canWrite(); }
        public boolean exists() { return mFile.exists(); }

        public boolean delete() {
            File[] children = mFile.listFiles();
            if (children != null) for (File child : children) new PlainFile(this, child).delete();
            return mFile.delete();
        }

        public DocumentFile createFile(String mimeType, String displayName) {
            // the type's extension goes on the name, as a documents provider adds it
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            File file = new File(mFile, extension != null ? displayName + "." + extension : displayName);
            try {
                file.createNewFile();
                return new PlainFile(this, file);
            } catch (IOException e) {
                return null;
            }
        }

        public DocumentFile createDirectory(String displayName) {
            File file = new File(mFile, displayName);
            return (file.isDirectory() || file.mkdir()) ? new PlainFile(this, file) : null;
        }

        public DocumentFile[] listFiles() {
            ArrayList<DocumentFile> list = new ArrayList<DocumentFile>();
            File[] files = mFile.listFiles();
            if (files != null) for (File file : files) list.add(new PlainFile(this, file));
            return list.toArray(new DocumentFile[0]);
        }
    }

    /** A document of a DocumentsProvider, inside a tree the user granted or as a single Uri. */
    static class ContractDocumentFile extends DocumentFile {
        private final Context mContext;
        private final Uri mUri;

        ContractDocumentFile(DocumentFile parent, Context context, Uri uri) {
            super(parent);
            mContext = context;
            mUri = uri;
        }

        private String queryString(String column) {
            Cursor c = null;
            try {
                c = mContext.getContentResolver().query(mUri, new String[]{column}, null, null, null);
                return (c != null && c.moveToFirst() && !c.isNull(0)) ? c.getString(0) : null;
            } catch (Exception e) {
                return null;
            } finally {
                if (c != null) c.close();
            }
        }

        private long queryLong(String column) {
            String value = queryString(column);
            try {
                return value == null ? 0 : Long.parseLong(value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        public Uri getUri() { return mUri; }
        public String getName() { return queryString(DocumentsContract.Document.COLUMN_DISPLAY_NAME); }
        public boolean isDirectory() { return DocumentsContract.Document.MIME_TYPE_DIR.equals(queryString(DocumentsContract.Document.COLUMN_MIME_TYPE)); }
        /**
         * An empty MIME type counts as a file here, but not in the library.
         */
        public boolean isFile() { String type = queryString(DocumentsContract.Document.COLUMN_MIME_TYPE); return type != null && !isDirectory(); }
        public long length() { return queryLong(DocumentsContract.Document.COLUMN_SIZE); }
        /**
         * The library first checks the caller's read permission on the Uri and treats an empty
         * MIME type as unreadable, while this stub only asks for a non-null type.
         */
        public boolean canRead() { return queryString(DocumentsContract.Document.COLUMN_MIME_TYPE) != null; }
        /**
         * The library also checks write permission, accepts FLAG_SUPPORTS_DELETE, and matches
         * FLAG_DIR_SUPPORTS_CREATE to folders and FLAG_SUPPORTS_WRITE to files, while this stub
         * takes either flag for any document.
         */
        public boolean canWrite() { return canRead() && (queryLong(DocumentsContract.Document.COLUMN_FLAGS) & (DocumentsContract.Document.FLAG_SUPPORTS_WRITE | DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE)) != 0; }
        public boolean exists() { return queryString(DocumentsContract.Document.COLUMN_DOCUMENT_ID) != null; }

        public boolean delete() {
            try {
                return DocumentsContract.deleteDocument(mContext.getContentResolver(), mUri);
            } catch (Exception e) {
                return false;
            }
        }

        private DocumentFile create(String mimeType, String displayName) {
            try {
                Uri uri = DocumentsContract.createDocument(mContext.getContentResolver(), mUri, mimeType, displayName);
                return uri == null ? null : new ContractDocumentFile(this, mContext, uri);
            } catch (Exception e) {
                return null;
            }
        }

        public DocumentFile createFile(String mimeType, String displayName) { return create(mimeType, displayName); }
        public DocumentFile createDirectory(String displayName) { return create(DocumentsContract.Document.MIME_TYPE_DIR, displayName); }

        /**
         * A document from fromSingleUri is not refused here, unlike the library, whose
         * single-document file throws UnsupportedOperationException from listFiles, createFile and
         * createDirectory.
         */
        public DocumentFile[] listFiles() {
            ArrayList<DocumentFile> list = new ArrayList<DocumentFile>();
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(mUri, DocumentsContract.getDocumentId(mUri));
            Cursor c = null;
            try {
                c = mContext.getContentResolver().query(childrenUri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null);
                while (c != null && c.moveToNext()) {
                    list.add(new ContractDocumentFile(this, mContext, DocumentsContract.buildDocumentUriUsingTree(mUri, c.getString(0))));
                }
            } catch (Exception e) {
                // an unreadable folder lists nothing
            } finally {
                if (c != null) c.close();
            }
            return list.toArray(new DocumentFile[0]);
        }
    }
}
