/*
 * Lists the files in a chosen Google Drive folder and runs the nested subprocess once per file,
 * handing each file in as a FileObject. doWork checks the connection type, gets the connection
 * through the adapter handler, opens a Drive client, resolves the folder ID and builds the
 * MIME-type policy. It then downloads or exports each listed file and passes it to
 * doWorkForSingleIterationStep, which sets the three macros, feeds the inner ports, runs the
 * subprocess and collects its outputs. doWork must fill the macro handler and macro-name fields
 * before the loop, because the per-file helper reads them. getParameterTypes declares every
 * parameter key that doWork reads.
 */
package com.solrevex.extension.cloud.connectivity.operator.google.drive;

import com.google.api.services.drive.model.File;
import com.solrevex.MacroHandler;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnection;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnectionTypeInformationSelector;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.CollectingPortPairExtender;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.conditions.EqualStringCondition;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

import javax.swing.JFileChooser;

public class GoogleDriveLoopOperator extends OperatorChain
                                    implements ConnectionSelectionProvider {

    //Installed by parsing parameter macros
    private MacroHandler macroHandler;
    /**
     * Macro names come from the operator parameters and are read at the start of each doWork run.
     * Until then they are null, so the per-file helper may only run inside doWork.
     */
    private String fileNameMacro;
    private String fileIdMacro;
    private String parentFolderIdMacro;

    /**
     * Parameter keys. The conversion mode is one of automatic, none or manual. The set_mime_types
     * list is consulted only in manual mode.
     */
    private static final String PARAMETER_MIMETYPE_CONVERSION = "mime_type_conversion";
    private static final String PARAMETER_SET_MIMETYPES = "set_mime_types";
    private static final String PARAMETER_ORIGINAL_MIMETYPE = "original_mime_type";
    private static final String PARAMETER_NEW_MIMETYPE = "new_mime_type";

    private static final String PARAMETER_FILE_ID_MACRO = "file_id_macro";
    private static final String PARAMETER_FILE_NAME_MACRO = "file_name_macro";
    private static final String PARAMETER_FOLDER_ID_MACRO = "folder_id_macro";

    private static final String PARAMETER_FILE_ID_MACRO_DEFAULT = "file_id";
    private static final String PARAMETER_FILE_NAME_MACRO_DEFAULT = "file_name";
    private static final String PARAMETER_FOLDER_ID_MACRO_DEFAULT = "folder_id";

    private static final String PARAMETER_MACRO_DESCRIPTION =
            "Specifies the name of the macro, which delivers the current file name without path. "
                    + "Use %{macro_name} to use the file name in suboperators.";

    /**
     * Assigned once in the constructor and returned by getConnectionSelector.
     * setConnectionSelector refuses any replacement, so this instance is fixed for the operator's
     * lifetime.
     */
    private GoogleServiceConnectionTypeInformationSelector selector;

    /**
     * The inner output port that delivers the current file object to the subprocess.
     */
    private static final String PORT_INNER_FILE_SOURCE = "file object";
    /**
     * Created in a field initializer, so the port exists before the constructor body registers its
     * FileObject generation rule.
     */
    private final OutputPort innerFileSource = getSubprocess(0).getInnerSources().createPort(PORT_INNER_FILE_SOURCE);
    /**
     * Forwards whatever arrives on the outer input ports to matching inner sources on every
     * iteration.
     */
    private final PortPairExtender inputPortPairExtender = new PortPairExtender("input", getInputPorts(),
            getSubprocess(0).getInnerSources());
    /**
     * Receives the subprocess's inner sink results. collect() runs after every iteration and feeds
     * the outer output ports.
     */
    private final CollectingPortPairExtender outExtender = new CollectingPortPairExtender("output",
           getSubprocess(0).getInnerSinks(), getOutputPorts());


    /**
     * Constructor to create the Operator
     * @param description Description object used by the super constructor.
     */
    @Deprecated
    public GoogleDriveLoopOperator(OperatorDescription description) {
        // The second argument names the single subprocess, later addressed as index 0.
        super(description, "Executed Process");
        inputPortPairExtender.start();
        outExtender.start();
        // Metadata rules follow the data flow: the FileObject is generated on the inner source,
        // outer inputs pass inward, the subprocess transforms, then results pass to the outer
        // outputs.
        getTransformer().addGenerationRule(innerFileSource, FileObject.class);
        getTransformer().addRule(inputPortPairExtender.makePassThroughRule());
        getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));
        getTransformer().addRule(outExtender.makePassThroughRule());

        // registers the accepted connection service types with the operator
        selector = new GoogleServiceConnectionTypeInformationSelector(this, GoogleDriveOperator.ACCEPTED_SERVICES);
        selector.makeDefaultPortTransformation();
        getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
    }

    /**
     * Utility method to setup macros properly for this iteration step of the outer operator.
     * @param fileId The file ID.
     * @param fileName The file name.
     * @param parentFolderId The parent folder ID
     * @param fileObject The associated FileObject to pass down to the nested operator chain.
     * @throws OperatorException Any error that can occur deeper in the operator process tree.
     */
    private void doWorkForSingleIterationStep(String fileId, String fileName, String parentFolderId, FileObject fileObject)
            throws OperatorException {

        // Clearing the sinks first keeps the previous file's results from being collected a second
        // time.
        clearAllInnerSinks();
        // Macros are overwritten each iteration, so %{name} in the subprocess always sees the
        // current file. The folder ID is the same for every file.
        macroHandler.addMacro(fileIdMacro, fileId);
        macroHandler.addMacro(fileNameMacro, fileName);
        macroHandler.addMacro(parentFolderIdMacro, parentFolderId);
        // Delivery and pass-through must happen before the subprocess executes, or it would read
        // stale or empty ports.
        innerFileSource.deliver(fileObject);
        inputPortPairExtender.passDataThrough();
        super.doWork();
        outExtender.collect();
    }

    @Override
    public void doWork() throws OperatorException{
        // First, let's check the connection type to make sure the connection type matches the operator
        ProcessSetupError error = selector.checkConnectionTypeMatch(this);
        if (error != null) {
            throw new UserError(this, "google.selector.service_type_error", error.getMessage());
        }

        //get the stored connection for the service
        GoogleServiceConnection connection;
        try {
            // The key "connection" and type "google-cloud-storage" must match the configurable
            // parameter declared in getParameterTypes.
            connection = ConnectionAdapterHandler.getAdapter(this, "connection",
                    "google-cloud-storage");
        } catch (ConfigurationException e) {
            throw new UserError(this, e, "google_drive.configuration_read");
        }

        //Create the Google Drive Client to access Operator helper functions.
        GoogleDriveClient client = GoogleDriveClient.createClientForScope(connection);
        try {
            // Client creation and connecting are separate steps. I/O and security failures are
            // wrapped as user errors.
            client.createConnection();
        } catch(IOException | GeneralSecurityException e) {
            throw new UserError(this, e, "google_drive.create_connection");
        }

        // Fetched from the running process on each execution rather than kept from construction.
        macroHandler = getProcess().getMacroHandler();

        fileNameMacro = getParameterAsString(PARAMETER_FILE_NAME_MACRO);
        fileIdMacro = getParameterAsString(PARAMETER_FILE_ID_MACRO);
        parentFolderIdMacro = getParameterAsString(PARAMETER_FOLDER_ID_MACRO);

        //Pull in the user supplied folder name.  The folder list has the folder ID as a suffix.
        String folderParam = getParameterAsString("folder").trim();
        String folderId = "/GoogleDrive".equals(folderParam) ? client.getRootFolder(this).getId()
                : folderParam.substring(folderParam.lastIndexOf('#')+1);

        String mimeTypeConversion = getParameterAsString(PARAMETER_MIMETYPE_CONVERSION);
        //setup MIME-type conversion map
        List<String[]> manualConversionList = getParameterList(PARAMETER_SET_MIMETYPES);

        GoogleDriveMimeTypes mimeTypes = new GoogleDriveMimeTypes(this, mimeTypeConversion)
                .setManualConvertMap(manualConversionList);

        List<File> iterableFiles = client.getFileList(this, folderId);

        for(File file : iterableFiles) {
            // Skip Google Workspace files if mime-type conversion is "none".
            if((mimeTypes.isConversionNone()) && (mimeTypes.isGoogleWorkspace(file.getMimeType()))) {
                String msg = String.format("Skipping Google Workspace file id %s. MIME Type conversion is none.",
                        file.getId());
                LogService.getRoot().info(msg);
                continue;
            }

            FileObject fileObject;

            // Workspace files are exported in the read MIME type. Automatic mode maps, for
            // example, a Drive document to the Word OpenXML type. Manual mode uses the user's
            // list, and unmapped types fall back to the original type. Every other file is
            // downloaded unchanged.
            if(mimeTypes.isGoogleWorkspace(file.getMimeType())) {
                    fileObject = client.exportFile(this, file.getId(),
                            mimeTypes.getReadMimeType(file.getMimeType()));
            } else {
                fileObject = client.downloadFile(this, file.getId());
            }
            doWorkForSingleIterationStep(file.getId(), file.getName(), folderId, fileObject);
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {

        // Inherited parameter types come first, and the operator's own are appended.
        List<ParameterType> types = super.getParameterTypes();

        //Get the stored Google Drive connection and add as a parameter to this operator.
        ParameterTypeConfigurable configurable = new ParameterTypeConfigurable("connection",
                "The Google Drive connection.", "google-cloud-storage");
        // The selector wraps the configurable connection parameter into the types it needs for
        // connection selection.
        types.addAll(selector.getConnectionParameterTypes(this, "google-cloud-storage", configurable));



        //Add the remote location of the Google Drive folder to obtain the file list from.
        ParameterTypeRemoteFile parameterTypeRemoteFile = new ParameterTypeRemoteFile(
                "folder", "Google Drive folder", new GoogleDriveFileSystemView(this, true));
        // Both files and folders are browsable in the remote chooser, and the parameter is
        // mandatory.
        parameterTypeRemoteFile.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        parameterTypeRemoteFile.setOptional(false);
        parameterTypeRemoteFile.setExpert(false);
        types.add(parameterTypeRemoteFile);

        //Get the Google Workspace Mime=Type conversion
        types.add(new ParameterTypeCategory(PARAMETER_MIMETYPE_CONVERSION,
                "Set the file conversion type for Google Workspace files", GoogleDriveMimeTypes.CONVERSION_TYPES_BATCH,
                0, true));

        // Each row maps an original Workspace type to a chosen export type. When an original type
        // appears twice, setManualConvertMap keeps the first row and logs a warning for the rest.
        ParameterType type = new ParameterTypeList(PARAMETER_SET_MIMETYPES,
                "A list that can be used to define desired format via MIME types. "
                        + "Only the first option will be used if duplicates original MIME type entries.",
                new ParameterTypeStringCategory(PARAMETER_ORIGINAL_MIMETYPE, "The old MIME type of the file.",
                        GoogleDriveMimeTypes.availableMimeTypes(), ""),
                new ParameterTypeStringCategory(PARAMETER_NEW_MIMETYPE, "The new MIME type of the file.",
                        GoogleDriveMimeTypes.exportOptions()), true);
        // The list is shown only while the conversion mode parameter equals manual.
        type.registerDependencyCondition(new EqualStringCondition(this,
                PARAMETER_MIMETYPE_CONVERSION, true, GoogleDriveMimeTypes.CONVERSION_MANUAL));
        types.add(type);

        //Get the macro name to generate for this action that a subprocess operator can refer to.
        types.add(new ParameterTypeString(PARAMETER_FILE_ID_MACRO,
                PARAMETER_MACRO_DESCRIPTION, PARAMETER_FILE_ID_MACRO_DEFAULT, false));
        types.add(new ParameterTypeString(PARAMETER_FILE_NAME_MACRO,
                PARAMETER_MACRO_DESCRIPTION, PARAMETER_FILE_NAME_MACRO_DEFAULT, false));
        types.add(new ParameterTypeString(PARAMETER_FOLDER_ID_MACRO,
                PARAMETER_MACRO_DESCRIPTION, PARAMETER_FOLDER_ID_MACRO_DEFAULT, false));

        return types;
    }

    @Override
    public ConnectionInformationSelector getConnectionSelector() {
        return selector;
    }

    @Override
    public void setConnectionSelector(ConnectionInformationSelector selector) {
        // Replacing the selector would detach the service-type checks and port rules wired up in
        // the constructor, so it always throws.
        throw new UnsupportedOperationException("Setting new selector for operator of type '"
                + this.getClass().getCanonicalName() + "' is not supported.");
    }
}
