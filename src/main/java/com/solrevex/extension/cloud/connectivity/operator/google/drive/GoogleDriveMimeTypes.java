package com.solrevex.extension.cloud.connectivity.operator.google.drive;

import com.solrevex.operator.Operator;
import com.solrevex.tools.LogService;

import java.util.HashMap;
import java.util.List;

/**
 * This class specifies MIME Types to use in developing Google Drive functions in the Google Cloud Platform in the
 * Google Drive File Manager.  The standard SolreVex implementation of reading files have limited functionality for
 * Google Workspace files and storage requires an exact end-user expectation.
 *
 */
public class GoogleDriveMimeTypes {

    /**
     * High level MIME Type Identifiers that can be used with the "startsWith" function to identify Google workspace
     * types.
     */
    public static final String MIMETYPE_PREFIX = "application/vnd.google-apps";

    /**
     * Available static parameters to control MIME Type conversion logic.
     * CONVERSION_AUTOMATIC retains the original file type and delivers a read configuration for a MIME Type IO object.
     * CONVERSION_MANUAL allows end-users to specify individual mimetype export formats.
     * CONVERSION_NONE will bypass application types and only handle text and other stream conversion.
     */
    public static final String CONVERSION_AUTOMATIC = "automatic";
    public static final String CONVERSION_MANUAL = "manual";
    public static final String CONVERSION_NONE = "none";

    /**
     * Original Google Workspace MIME Types
     */
    public static final String DOCUMENT = MIMETYPE_PREFIX + ".document";
    public static final String SPREADSHEET = MIMETYPE_PREFIX + ".spreadsheet";
    public static final String DRAWING = MIMETYPE_PREFIX + ".drawing";
    public static final String PRESENTATION = MIMETYPE_PREFIX + ".presentation";
    public static final String APPSCRIPT = MIMETYPE_PREFIX + ".script";

    /**
     * File extension types linked to Google Workspace MIME Types
     */
    public static final String MSWORD_EXT = ".docx";
    public static final String MSEXCEL_EXT = ".xlsx";
    public static final String MSPOWERPOINT_EXT = ".pptx";

    /**
     * Read application/octet mime types that match Google workspace formats
     */
    public static final String DOCUMENT_AUTOCONVERT = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    public static final String SPREADSHEET_AUTOCONVERT = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    public static final String DRAWING_AUTOCONVERT = "image/jpeg";
    public static final String PRESENTATION_AUTOCONVERT = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
    public static final String APPSCRIPT_AUTOCONVERT = "application/vnd.google-apps.script+json";

    /**
     * Miscellaneous mimetypes that should be ignored.
     */
    public static final String FOLDER = MIMETYPE_PREFIX + ".folder";
    public static final String SHORTCUT = MIMETYPE_PREFIX + ".shortcut";
    public static final String SDK = MIMETYPE_PREFIX + ".drive-sdk";
    public static final String UNKNOWN = MIMETYPE_PREFIX + ".unknown";
    public static final String FORM = MIMETYPE_PREFIX + ".form";

    /**
     * Text and other standard MIME Types
     */
    public static final String HTML = "text/html";
    public static final String HTML_ZIPPED = "application/zip";
    public static final String PLAIN_TEXT = "text/plain";
    public static final String RICH_TEXT = "text/rtf";

    /**
     * Application and document MIME Types
     */
    public static final String PDF = "application/pdf";
    public static final String MS_WORD = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    public static final String EPUB = "application/epub+zip";
    public static final String OPEN_OFFICE_SHEET = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    /**
     * Graphical / Tabular Textual Information MIME Types
     */
    public static final String CSV = "text/csv";
    public static final String TSV = "text/tab-separated-values";
    public static final String JPEG = "image/jpeg";
    public static final String PNG = "image/png";
    public static final String SVG = "image/svg+xml";

    /**
     * Presentation MIMe Types
     */
    public static final String MS_POWERPOINT = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
    public static final String OPEN_OFFICE_PRESENTATION = "application/vnd.oasis.opendocument.presentation";

    /**
     * Scripts MIME Types
     */

    public static final String JSON = "application/vnd.google-apps.script+json";

    public static String[] exportOptions() {
        return new String[] {HTML, HTML_ZIPPED, PLAIN_TEXT, RICH_TEXT, PDF, MS_WORD, EPUB,
                OPEN_OFFICE_SHEET, CSV, TSV, JPEG, PNG, SVG, MS_POWERPOINT,
                OPEN_OFFICE_PRESENTATION, JSON };
    }

    public static String[] availableMimeTypes() {

        return new String[] { DOCUMENT, SPREADSHEET, DRAWING, PRESENTATION, APPSCRIPT };
    }


    private HashMap<String, String> manualConvertMap;

    private final String mimeTypeConversion;

    /**
     * MIME Type query parameters for the "list" method.
     */
    private static final String MIMETYPE_EQUAL = "mimeType = '";
    private static final String MIMETYPE_NOT_EQUAL = "mimeType != '";
    private static final String AND = "' and ";

    /**
     * Convenience method for creating a standard list query exclusion parameter.
     * This method removes Drive folders, shortcuts and unknown mime types from the return list.
     * @return A string query exclusion for the corresponding IDs supplied.
     */
    public static String fileListQueryExclude() {
        String exclusions = "";
        exclusions += MIMETYPE_NOT_EQUAL + FOLDER + AND;
        exclusions += MIMETYPE_NOT_EQUAL + SHORTCUT + AND;
        exclusions += MIMETYPE_NOT_EQUAL + SDK + AND;
        exclusions += MIMETYPE_NOT_EQUAL + UNKNOWN + AND;
        exclusions += MIMETYPE_NOT_EQUAL + FORM + "'";
        return exclusions;
    }

    public static String folderListQuery() {
        return MIMETYPE_EQUAL + FOLDER + "'";
    }

    public static String allListQueryExclude() {
        String exclusions = "";
        exclusions += MIMETYPE_NOT_EQUAL + SHORTCUT + AND;
        exclusions += MIMETYPE_NOT_EQUAL + SDK + AND;
        exclusions += MIMETYPE_NOT_EQUAL + UNKNOWN + AND;
        exclusions += MIMETYPE_NOT_EQUAL + FORM + "'";
        return exclusions;
    }


    protected static final String[] CONVERSION_TYPES_SINGLE = { GoogleDriveMimeTypes.CONVERSION_AUTOMATIC,
            GoogleDriveMimeTypes.CONVERSION_MANUAL };

    protected static final String[] CONVERSION_TYPES_BATCH = { GoogleDriveMimeTypes.CONVERSION_AUTOMATIC,
            GoogleDriveMimeTypes.CONVERSION_NONE, GoogleDriveMimeTypes.CONVERSION_MANUAL };

    public GoogleDriveMimeTypes(Operator driveOperator, String mimeTypeConversion) {
        String msg = String.format("Setting Google Drive MIME type conversion as %s for operator %s",
                mimeTypeConversion, driveOperator.getName());
        LogService.getRoot().fine(msg);
        this.mimeTypeConversion = mimeTypeConversion;
    }

    public boolean isConversionNone() {
        return mimeTypeConversion.equals(CONVERSION_NONE);
    }

    public boolean isConversionAutomatic() {
        return mimeTypeConversion.equals(CONVERSION_AUTOMATIC);
    }

    public boolean isConversionManual() {
        return mimeTypeConversion.equals(CONVERSION_MANUAL);
    }

    public boolean isGoogleWorkspace(String mimeType) {
        return (mimeType.startsWith(MIMETYPE_PREFIX));
    }

    /**
     * Retrieve the import MIME type that corresponds to a Google Workspace file MimeType
     * to read.
     * @param mimeType  The MIME Type string of the Google Workspace object.
     * @return A String containing the corresponding conversion MIME Type.
     */
    public String getReadMimeType(String mimeType) {

        HashMap<String, String> mimeTypes;
        if (isConversionAutomatic()) {
            mimeTypes = readAutoConvertMap();
        } else if (isConversionManual()) {
            mimeTypes = manualConvertMap ;
        } else {
            String msg = String.format(
                    "Unable to find a MIME type conversion template for MIME type conversion: %s", mimeTypeConversion);
            LogService.getRoot().warning(msg);
            return null;
        }

        String mimeTypeTest = mimeTypes.get(mimeType);
        if (mimeTypeTest == null) {
            mimeTypeTest = mimeType;
            String msg = String.format("No conversion type exists for mime type: %s", mimeType);
            LogService.getRoot().info(msg);
        } else {
            String msg = String.format("%s converted to workspace mimetype %s", mimeType, mimeTypeTest);
            LogService.getRoot().fine(msg);
        }
        return mimeTypeTest;
    }

    /**
     * Retrieve the export MIME type that corresponds to a Google Workspace file type.
     * @param fileExtension The appropriate file type corresponding to the file object being streamed.
     * @return A string containing the correct MIME type of the Google Workspace file type to stream,
     *         the file extension itself if no conversion exists, or null if the conversion type is unknown.
     */
    public String getWriteMimeType(String fileExtension)
    {
        String rtnMimeType;
        HashMap<String, String> mimeTypes;

        if (isConversionAutomatic()) {
            mimeTypes = writeAutoConvertMap();
        } else if (isConversionManual()) {
            mimeTypes = manualConvertMap ;
        } else {
            String msg = String.format(
                    "Unable to find a MIME type conversion template for MIME type conversion: %s", mimeTypeConversion);
            LogService.getRoot().warning(msg);
            return null;
        }

        rtnMimeType = mimeTypes.get(fileExtension);
        if(rtnMimeType == null) {
            rtnMimeType = fileExtension;
            String msg = String.format("No conversion type exists for file extension: %s", fileExtension);
            LogService.getRoot().info(msg);
        } else {
            String msg = String.format("%s converted to workspace mimetype %s", fileExtension, rtnMimeType);
            LogService.getRoot().fine(msg);
        }
        return rtnMimeType;
    }

    public GoogleDriveMimeTypes setManualConvertMap(List<String[]> manualConversionList) {
        manualConvertMap = new HashMap<>();
        for(String[] item : manualConversionList) {
            if(manualConvertMap.containsKey(item[0])) {
                String msg = String.format("Skipping conversion for type %S. Already exists in mapping table.", item[0]);
                LogService.getRoot().warning(msg);
                continue;
            }
            manualConvertMap.put(item[0], item[1]);
        }
        return this;
    }

    public GoogleDriveMimeTypes setManualConvertMap(String googleWorkspaceMimeType, String newMimeType) {
        manualConvertMap = new HashMap<>();
        manualConvertMap.put(googleWorkspaceMimeType, newMimeType);
        return this;
    }

    private HashMap<String, String> readAutoConvertMap() {

        HashMap<String, String> mimetypes = new HashMap<>();
        mimetypes.put(DOCUMENT, DOCUMENT_AUTOCONVERT);
        mimetypes.put(SPREADSHEET, SPREADSHEET_AUTOCONVERT);
        mimetypes.put(DRAWING, DRAWING_AUTOCONVERT);
        mimetypes.put(PRESENTATION, PRESENTATION_AUTOCONVERT);
        mimetypes.put(APPSCRIPT, APPSCRIPT_AUTOCONVERT);
        return mimetypes;
    }

    private HashMap<String, String> writeAutoConvertMap() {
        HashMap<String, String> mimetypes = new HashMap<>();
        // Standard documents
        mimetypes.put(MSWORD_EXT, DOCUMENT);
        mimetypes.put(MSEXCEL_EXT, SPREADSHEET);
        mimetypes.put(MSPOWERPOINT_EXT, PRESENTATION);
        return mimetypes;
    }
}
