/*
 * Stand-in for the vendor's server, which can't be had here. It answers on this machine the
 * addresses of ServerSetting.Mode.LOCALHOST: the API v2 ping and encrypted request scripts, the v3
 * auth routes and the v4 picture and professions routes, plus the download addresses it hands out
 * for files and pictures. All state lives in memory and is lost when the server stops. Like a
 * licence server it never activates or hands out a licence. Start it with
 * "java stub.StubServer [port]" (port 80 by default).
 */
package stub;

import com.ht.serverservice.apiv2.ServerRequest;
import com.ht.serverservice.apiv2.crypt.EncryptTool;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class StubServer
{
    private static final String V2 = "/501/Cloud/api-v2/";
    private static final String V3 = "/508/Cloud/public/api-v3/";
    private static final String V4 = "/508/Cloud/public/api-v4/";
    private static final String FILES = "/501/Cloud/files/";
    private static final String PICTURES = "/501/Cloud/pictures/";
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Professions per country code: id, name, English and French descriptions, category.
     */
    private static final Map<String, String[][]> PROFESSIONS = Map.of(
        "CA", new String[][] { { "1", "Orthophoniste", "Speech-language pathologist", "Orthophoniste", "Professional" },
                               { "2", "Enseignant", "Teacher", "Enseignant", "Institutional" },
                               { "3", "Etudiant", "Student", "Étudiant", "Student" },
                               { "4", "Parent", "Parent", "Parent", "Regular" } },
        "FR", new String[][] { { "5", "Orthophoniste", "Speech therapist", "Orthophoniste", "Professional" },
                               { "6", "Professeur des écoles", "School teacher", "Professeur des écoles", "Institutional" },
                               { "7", "Parent", "Parent", "Parent", "Regular" } },
        "US", new String[][] { { "8", "Occupational therapist", "Occupational therapist", "Ergothérapeute", "Professional" },
                               { "9", "Student", "Student", "Étudiant", "Student" } });

    private static HttpServer mServer;
    private static int mNextAccountId = 1;
    private static final Map<String, JSONObject> mUsers = new HashMap<>();           // email -> user
    private static final Map<String, String> mTokens = new HashMap<>();              // access token -> email
    private static final Map<String, JSONObject> mProfiles = new LinkedHashMap<>();  // uuid -> profile
    private static final Map<String, Set<String>> mLinks = new HashMap<>();          // machine -> linked profiles
    private static final Map<String, JSONObject> mConnections = new HashMap<>();     // uuid -> connection
    private static final Map<String, byte[]> mFiles = new HashMap<>();               // uuid -> zip
    private static final Map<String, String> mFileMachines = new HashMap<>();        // file uuid -> machine
    private static final Map<String, byte[]> mPictures = new HashMap<>();            // uuid -> png
    private static final Map<String, List<String>> mMessages = new HashMap<>();      // machine -> messages
    private static final List<String> mReports = new ArrayList<>();
    private static final List<String> mWritingSessions = new ArrayList<>();

    public static void main(String[] pArgs) throws IOException
    {
        int vPort = (pArgs.length > 0) ? Integer.parseInt(pArgs[0]) : 80;
        start(vPort);
        System.out.println("StubServer listening on port " + vPort);
    }

    public static synchronized void start(int pPort) throws IOException
    {
        mServer = HttpServer.create(new InetSocketAddress(pPort), 0);
        mServer.createContext("/", StubServer::handle);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    public static synchronized void stop()
    {
        if (mServer != null)
            mServer.stop(0);
        mServer = null;
    }

    private static void handle(HttpExchange pExchange) throws IOException
    {
        String vPath = pExchange.getRequestURI().getPath();
        int vStatus = 200;
        byte[] vBody;

        try
        {
            synchronized (StubServer.class)
            {
                if (vPath.equals(V2 + "server-ping.php"))
                {
                    vBody = "Connection Succeeded".getBytes(StandardCharsets.UTF_8);
                }
                else if (vPath.equals(V2 + "server-request.php"))
                {
                    vBody = encode(requestV2(pExchange, readParts(pExchange)));
                }
                else if (vPath.startsWith(FILES) || vPath.startsWith(PICTURES))
                {
                    String vName = vPath.substring(vPath.lastIndexOf('/') + 1);
                    vBody = (vPath.startsWith(FILES) ? mFiles : mPictures).get(vName.replaceAll("\\.(zip|png)$", ""));
                    if (vBody == null)
                    {
                        vStatus = 404;
                        vBody = new byte[0];
                    }
                }
                else
                {
                    JSONObject vAnswer = new JSONObject();
                    if (vPath.startsWith(V3))
                        vStatus = routeV3(vPath.substring(V3.length()), pExchange, readParts(pExchange), vAnswer);
                    else if (vPath.startsWith(V4))
                        vStatus = routeV4(vPath.substring(V4.length()), pExchange, readParts(pExchange), vAnswer);
                    else
                        vStatus = error(vAnswer, 404, "Not found.");
                    // A profession list is sent as a bare array.
                    vBody = encode(vAnswer.has("array") ? vAnswer.get("array").toString() : vAnswer.toString());
                }
            }
        }
        catch (Exception vException)
        {
            vStatus = 500;
            vBody = String.valueOf(vException).getBytes(StandardCharsets.UTF_8);
        }

        pExchange.sendResponseHeaders(vStatus, (vBody.length == 0) ? -1 : vBody.length);
        try (OutputStream vOut = pExchange.getResponseBody())
        {
            vOut.write(vBody);
        }
    }

    /*--- Api v2 ---*/
    private static String requestV2(HttpExchange pExchange, Map<String, byte[]> pParts) throws Exception
    {
        JSONObject vEnvelope = new JSONObject(EncryptTool.decrypt(text(pParts.get("data")), cryptPassword()));
        Document vIdentifier = xml(vEnvelope.getString("Identifier"));
        JSONObject vData = new JSONObject(vEnvelope.getString("Data"));
        JSONObject vAnswer = answerV2(vEnvelope.getInt("Command"), vData, vIdentifier, machine(vIdentifier), pParts, "http://" + pExchange.getRequestHeaders().getFirst("Host"));
        JSONObject vReply = new JSONObject().put("ServerState", ServerRequest.SERVER_STATE_ACTIVE).put("Data", vAnswer.toString());
        return EncryptTool.encrypt(vReply.toString(), cryptPassword());
    }

    private static JSONObject answerV2(int pCommand, JSONObject pData, Document pIdentifier, String pMachine, Map<String, byte[]> pParts, String pHost) throws Exception
    {
        JSONObject vUser = mUsers.get(pData.optString("Email"));
        JSONObject vProfile = mProfiles.get(pData.optString("ProfileUUID"));
        Set<String> vLinked = mLinks.computeIfAbsent(pMachine, k -> new HashSet<>());

        switch (pCommand)
        {
            case ServerRequest.CMD_ACTIVE_LICENSE:
                // Never activates: only the reason of the refusal depends on the request.
                if (pData.has("AccessToken"))
                {
                    String vEmail = mTokens.get(pData.getString("AccessToken"));
                    if (vEmail == null)
                        return result(11, "");
                    return result(pData.optString("AccountId").equals(mUsers.get(vEmail).getString("AccountId")) ? 6 : 9, "");
                }
                if (pData.has("Email") && !pData.getString("Email").contains("@"))
                    return result(1, "");
                if (pData.has("Password"))
                {
                    if (vUser == null)
                        return result(8, "");
                    if (!vUser.getString("Password").equals(pData.getString("Password")))
                        return result(10, "");
                    if (pData.has("AccountId") && !pData.getString("AccountId").equals(vUser.getString("AccountId")))
                        return result(9, "");
                }
                return result(6, "");
            case ServerRequest.CMD_GET_BUYLINK:
                return result(0, pHost + "/501/Cloud/buy?product=" + URLEncoder.encode(pIdentifier.getDocumentElement().getAttribute("ProductUUID"), StandardCharsets.UTF_8));
            case ServerRequest.CMD_GET_FILES_TREE:
                return result(pData.optString("ApplicationName").isEmpty() ? 1 : 0, filesTree(pMachine, text(pIdentifier, "ProductVersion")));
            case ServerRequest.CMD_GET_LICENSE:
                // No licence is ever activated, so there is none to hand out.
                return result(1, "");
            case ServerRequest.CMD_SEND_PASSWORD_RECOVERY_MAIL:
                if (vUser == null)
                    return result(1, "");
                message(pMachine, "Password recovery mail sent to " + pData.getString("Email") + " (" + pData.optString("Password") + ")");
                return result(0, "");
            case ServerRequest.CMD_SEND_REPORT:
                if (!"Report".equals(xml(pData.getString("Report")).getDocumentElement().getTagName()))
                    return result(1, "");
                mReports.add(pData.getString("Report"));
                message(pMachine, "Report received");
                return result(0, "");
            case ServerRequest.CMD_GET_MESSAGES:
                StringBuilder vMessages = new StringBuilder("<Messages uniqueId=\"" + pMachine + "\"><MessageLst>");
                List<String> vTexts = mMessages.getOrDefault(pMachine, List.of());
                for (int i = 0; i < vTexts.size(); i++)
                    vMessages.append("<Message Id=\"" + (i + 1) + "\">" + escape(vTexts.get(i)) + "</Message>");
                return result(0, vMessages + "</MessageLst></Messages>");
            case ServerRequest.CMD_GET_READY_TO_ACTIVATE_ACCOUNTS:
                if (vUser == null)
                    return result(2, "");
                if (!vUser.getString("Password").equals(pData.optString("Password")))
                    return result(3, "");
                return result(0, "<AccountsInfo uniqueId=\"" + pMachine + "\"><SyncDate>" + new SimpleDateFormat(DATE_FORMAT).format(new Date())
                    + "</SyncDate><AccountLst><Account Id=\"" + vUser.getString("AccountId") + "\"><FirstName>" + escape(vUser.getString("first_name"))
                    + "</FirstName><LastName>" + escape(vUser.getString("last_name")) + "</LastName><Email>" + escape(vUser.getString("email"))
                    + "</Email><CustomLabel>" + escape(vUser.getString("profession")) + "</CustomLabel></Account></AccountLst></AccountsInfo>");
            case ServerRequest.CMD_SEND_FILES_TO_CLOUD:
                byte[] vZip = pParts.get("file");
                if (vZip == null)
                    return result(1, "");
                if (!startsWith(vZip, 'P', 'K'))
                    return result(4, "");
                if (vProfile == null)
                    return result(3, "");
                String vFileUUID = UUID.randomUUID().toString();
                mFiles.put(vFileUUID, vZip);
                mFileMachines.put(vFileUUID, pMachine);
                vProfile.put("FileUUID", vFileUUID);
                return result(0, vFileUUID);
            case ServerRequest.CMD_GET_PROFILES:
                StringBuilder vProfiles = new StringBuilder("<Profiles uniqueId=\"" + pMachine + "\"><ProfileLst>");
                for (String vUUID : mProfiles.keySet())
                    if (vLinked.contains(vUUID))
                    {
                        vProfiles.append("<Profile UUID=\"" + vUUID + "\">");
                        for (String vKey : new String[] { "Email", "DisabilityName", "DisplayName", "Birthday", "Gender", "IsLocked" })
                            vProfiles.append("<" + vKey + ">" + escape(mProfiles.get(vUUID).optString(vKey)) + "</" + vKey + ">");
                        vProfiles.append("</Profile>");
                    }
                return result(0, vProfiles + "</ProfileLst></Profiles>");
            case ServerRequest.CMD_GET_FILES_FROM_CLOUD:
                String vFile = mProfiles.containsKey(pData.optString("UUID")) ? mProfiles.get(pData.getString("UUID")).optString("FileUUID") : pData.optString("UUID");
                return mFiles.containsKey(vFile) ? result(0, pHost + FILES + vFile + ".zip") : result(1, "");
            case ServerRequest.CMD_MODIFY_PROFILE:
            case ServerRequest.CMD_CREATE_PROFILE:
                boolean vCreate = (pCommand == ServerRequest.CMD_CREATE_PROFILE);
                if (!vCreate && (vProfile == null))
                    return result(6, "");
                if ((vCreate || pData.has("Email")) && (vUser == null))
                    return result(2, "");
                if ((vUser != null) && !vUser.getString("Password").equals(pData.optString("Password")))
                    return result(3, "");
                if (vCreate && pData.optString("DisplayName").isEmpty())
                    return result(4, "");
                for (Map.Entry<String, JSONObject> vEntry : mProfiles.entrySet())
                    if (vEntry.getValue().getString("DisplayName").equals(pData.optString("DisplayName")) && (vEntry.getValue() != vProfile))
                        return result(5, "");
                if ((pParts.get("picture") != null) && !isPng(pParts.get("picture")))
                    return result(7, "");
                if (vCreate)
                {
                    // A new profile gets a four-digit pin for linking and is linked to its machine.
                    String vProfileUUID = UUID.randomUUID().toString();
                    vProfile = new JSONObject().put("Pin", String.format("%04d", (int) (Math.random() * 10000))).put("DisplayName", "");
                    mProfiles.put(vProfileUUID, vProfile);
                    vLinked.add(vProfileUUID);
                }
                for (String vKey : new String[] { "Email", "DisabilityName", "DisplayName", "Birthday", "Gender", "IsLocked" })
                    if (pData.has(vKey))
                        vProfile.put(vKey, pData.getString(vKey));
                if (pParts.get("picture") != null)
                    vProfile.put("PictureUUID", picture(pParts.get("picture")));
                return result(0, vCreate ? uuidOf(vProfile) : vProfile.getString("Pin"));
            case ServerRequest.CMD_LINK_PROFILE:
                for (JSONObject vCandidate : mProfiles.values())
                    if (vCandidate.getString("DisplayName").equals(pData.optString("DisplayName")) && vCandidate.getString("Pin").equals(pData.optString("Pin")))
                    {
                        vLinked.add(uuidOf(vCandidate));
                        return result(0, "");
                    }
                return result(1, "");
            case ServerRequest.CMD_UNLINK_PROFILE:
                return result(vLinked.remove(pData.optString("ProfileUUID")) ? 0 : 1, "");
            case ServerRequest.CMD_OPEN_CONNECTION:
                if (vProfile == null)
                    return result(1, "");
                for (JSONObject vConnection : mConnections.values())
                    if (vConnection.getBoolean("Open") && vConnection.getString("ProfileUUID").equals(pData.getString("ProfileUUID")))
                        return result(2, "");
                String vConnectionUUID = UUID.randomUUID().toString();
                mConnections.put(vConnectionUUID, new JSONObject().put("ProfileUUID", pData.getString("ProfileUUID")).put("Open", true));
                return result(0, vConnectionUUID);
            case ServerRequest.CMD_REFRESH_CONNECTION:
            case ServerRequest.CMD_CLOSE_CONNECTION:
                JSONObject vConnection = mConnections.get(pData.optString("UUID"));
                if (vConnection == null)
                    return result(1, "");
                if (!vConnection.getBoolean("Open"))
                    return result(2, "");
                vConnection.put("Open", pCommand == ServerRequest.CMD_REFRESH_CONNECTION);
                return result(0, "");
            case ServerRequest.CMD_SEND_PICTURE_TO_CLOUD:
                byte[] vPicture = pParts.get("picture");
                if (vPicture == null)
                    return result(1, "");
                if (!isPng(vPicture))
                    return result(2, "");
                if (!"Avatar".equals(pData.optString("Tag")))
                    return result(4, "");
                // The task sends the profile's UUID under the Email key.
                JSONObject vOwner = mProfiles.get(pData.optString("Email"));
                if (vOwner == null)
                    return result(5, "");
                vOwner.put("PictureUUID", picture(vPicture));
                return result(0, vOwner.getString("PictureUUID"));
            case ServerRequest.CMD_GET_PICTURE_FROM_CLOUD:
                String vPictureUUID = mProfiles.containsKey(pData.optString("UUID")) ? mProfiles.get(pData.getString("UUID")).optString("PictureUUID") : pData.optString("UUID");
                return mPictures.containsKey(vPictureUUID) ? result(0, pHost + PICTURES + vPictureUUID + ".png") : result(1, "");
            case ServerRequest.CMD_SEND_WRITING_SESSIONS:
                if (!pData.has("ProfileUUID") || !pData.has("WritingSessions"))
                    return result(2, "");
                Document vSessions = xml(pData.getString("WritingSessions"));
                if (!"WritingSessions".equals(vSessions.getDocumentElement().getTagName()))
                    return result(1, "");
                mWritingSessions.add(pData.getString("WritingSessions"));
                message(pMachine, vSessions.getElementsByTagName("WritingSession").getLength() + " writing sessions received for " + pData.getString("ProfileUUID"));
                return result(0, "");
            default:
                throw new IllegalArgumentException("Unknown command " + pCommand);
        }
    }

    /**
     * Result 1 with ErrorCode 0 on success, Result 0 with the given ErrorCode otherwise.
     */
    private static JSONObject result(int pErrorCode, String pData)
    {
        return new JSONObject().put("Result", (pErrorCode == 0) ? 1 : 0).put("ErrorCode", pErrorCode).put("Data", pData);
    }

    /**
     * The files of every zip this machine sent, with the MD5 checksum and size FileXml gives.
     */
    private static String filesTree(String pMachine, String pVersion) throws Exception
    {
        StringBuilder vXml = new StringBuilder("<FilesTree version=\"1.0\" uniqueId=\"" + pMachine + "\" distributionVersion=\"" + escape(pVersion) + "\"><FilesList>");
        for (Map.Entry<String, String> vFile : mFileMachines.entrySet())
        {
            if (!vFile.getValue().equals(pMachine))
                continue;
            ZipInputStream vZip = new ZipInputStream(new ByteArrayInputStream(mFiles.get(vFile.getKey())));
            for (ZipEntry vEntry = vZip.getNextEntry(); vEntry != null; vEntry = vZip.getNextEntry())
            {
                byte[] vContent = vZip.readAllBytes();
                String vMd5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(vContent)));
                vXml.append("<File><RelativeFilePath>" + escape(vEntry.getName()) + "</RelativeFilePath><Md5CheckSum>" + vMd5 + "</Md5CheckSum><Size>" + vContent.length + "</Size></File>");
            }
        }
        return vXml + "</FilesList></FilesTree>";
    }

    /**
     * The uniqueId ServerRequest.getUniqueIdentifier gives for the machine the Identifier names.
     */
    private static String machine(Document pIdentifier) throws Exception
    {
        MessageDigest vDigest = MessageDigest.getInstance("MD5");
        for (String vParam : new String[] { "Param4", "Param3", "Param2", "Param1" })
            vDigest.update(text(pIdentifier, vParam).getBytes());
        return new BigInteger(1, vDigest.digest()).toString(16).toUpperCase();
    }

    private static String cryptPassword() throws Exception
    {
        Field vField = ServerRequest.class.getDeclaredField("CRYPT_PASSWORD");
        vField.setAccessible(true);
        return (String) vField.get(null);
    }

    private static void message(String pMachine, String pText)
    {
        mMessages.computeIfAbsent(pMachine, k -> new ArrayList<>()).add(pText);
    }

    private static String picture(byte[] pPng)
    {
        String vUUID = UUID.randomUUID().toString();
        mPictures.put(vUUID, pPng);
        return vUUID;
    }

    private static String uuidOf(JSONObject pProfile)
    {
        for (Map.Entry<String, JSONObject> vEntry : mProfiles.entrySet())
            if (vEntry.getValue() == pProfile)
                return vEntry.getKey();
        return null;
    }

    /*--- Api v3 ---*/
    private static int routeV3(String pRoute, HttpExchange pExchange, Map<String, byte[]> pParts, JSONObject pAnswer)
    {
        JSONObject vUser = mUsers.get(text(pParts.get("email")));
        switch (pRoute)
        {
            case "auth/signup":
                for (String vField : new String[] { "email", "password", "password_confirmation", "profession", "first_name", "last_name", "preferred_language" })
                    if (text(pParts.get(vField)).isEmpty())
                        pAnswer.put(vField, new JSONArray().put("The " + vField.replace('_', ' ') + " field is required."));
                if (!pAnswer.has("email") && (!text(pParts.get("email")).matches("[^@\\s]+@[^@\\s]+")))
                    pAnswer.put("email", new JSONArray().put("The email must be a valid email address."));
                else if (vUser != null)
                    pAnswer.put("email", new JSONArray().put("The email has already been taken."));
                if (!pAnswer.has("password") && !text(pParts.get("password")).equals(text(pParts.get("password_confirmation"))))
                    pAnswer.put("password", new JSONArray().put("The password confirmation does not match."));
                if (!pAnswer.isEmpty())
                    return invalid(pAnswer);
                JSONObject vNewUser = new JSONObject().put("AccountId", String.valueOf(mNextAccountId++));
                for (String vField : pParts.keySet())
                    vNewUser.put(vField.equals("password") ? "Password" : vField, text(pParts.get(vField)));
                mUsers.put(vNewUser.getString("email"), vNewUser);
                pAnswer.put("taskMessage", "Account created.");
                return 201;
            case "auth/signin":
                if (vUser == null)
                    pAnswer.put("email", new JSONArray().put("These credentials do not match our records."));
                else if (!vUser.getString("Password").equals(text(pParts.get("password"))))
                    pAnswer.put("password", new JSONArray().put("The password is incorrect."));
                if (!pAnswer.isEmpty())
                    return invalid(pAnswer);
                String vToken = UUID.randomUUID().toString().replace("-", "");
                mTokens.put(vToken, vUser.getString("email"));
                long vLifetime = ("1".equals(text(pParts.get("remember_me"))) ? 30L : 1L) * 24 * 3600 * 1000;
                pAnswer.put("taskMessage", "Signed in.").put("taskResult", new JSONObject().put("access_token", vToken).put("token_type", "Bearer")
                    .put("expires_at", new SimpleDateFormat(DATE_FORMAT).format(new Date(System.currentTimeMillis() + vLifetime))));
                return 200;
            case "auth/signout":
                if (mTokens.remove(bearer(pExchange)) == null)
                {
                    pAnswer.put("taskMessage", "Unauthenticated.");
                    return 401;
                }
                pAnswer.put("taskMessage", "Signed out.");
                return 200;
            case "password/create":
                if (vUser == null)
                {
                    pAnswer.put("email", new JSONArray().put("We can't find a user with that email address."));
                    return invalid(pAnswer);
                }
                pAnswer.put("taskMessage", "We have emailed your password reset link.");
                return 200;
            default:
                pAnswer.put("taskMessage", "Not found.");
                return 404;
        }
    }

    private static int invalid(JSONObject pAnswer)
    {
        pAnswer.put("taskMessage", "The given data was invalid.");
        return 422;
    }

    /*--- Api v4 ---*/
    private static int routeV4(String pRoute, HttpExchange pExchange, Map<String, byte[]> pParts, JSONObject pAnswer)
    {
        if (pRoute.equals("picture/add-picture"))
        {
            if (!mTokens.containsKey(bearer(pExchange)))
                return error(pAnswer, 401, "Unauthenticated.");
            JSONObject vInputs = new JSONObject();
            if ((pParts.get("file") == null) || !isPng(pParts.get("file")))
                vInputs.put("file", new JSONArray().put("The file must be a PNG image."));
            if (!"Avatar".equals(text(pParts.get("type"))))
                vInputs.put("type", new JSONArray().put("The selected type is invalid."));
            if (!vInputs.isEmpty())
            {
                error(pAnswer, 422, "The given data was invalid.");
                pAnswer.getJSONObject("error").put("inputs", vInputs);
                return 422;
            }
            pAnswer.put("additionnal_details", new JSONObject().put("uuid", picture(pParts.get("file"))));
            return 200;
        }
        if (pRoute.startsWith("platform/professions-by-country-code/"))
        {
            String vCountry = pRoute.substring(pRoute.lastIndexOf('/') + 1);
            if (!PROFESSIONS.containsKey(vCountry))
                return error(pAnswer, 404, "No professions for country code " + vCountry + ".");
            JSONArray vProfessions = new JSONArray();
            for (String[] vRow : PROFESSIONS.get(vCountry))
                vProfessions.put(new JSONObject().put("id", Integer.parseInt(vRow[0])).put("name", vRow[1])
                    .put("description_en", vRow[2]).put("description_fr", vRow[3]).put("category", vRow[4]));
            pAnswer.put("array", vProfessions);
            return 200;
        }
        return error(pAnswer, 404, "Not found.");
    }

    private static int error(JSONObject pAnswer, int pStatus, String pMessage)
    {
        pAnswer.put("error", new JSONObject().put("message", pMessage));
        return pStatus;
    }

    /*--- Helpers ---*/
    private static String bearer(HttpExchange pExchange)
    {
        String vAuthorization = pExchange.getRequestHeaders().getFirst("Authorization");
        return ((vAuthorization != null) && vAuthorization.startsWith("Bearer ")) ? vAuthorization.substring(7) : "";
    }

    /**
     * Splits a multipart/form-data body into its parts by name; other bodies give no parts.
     */
    private static Map<String, byte[]> readParts(HttpExchange pExchange) throws IOException
    {
        Map<String, byte[]> vParts = new HashMap<>();
        String vType = pExchange.getRequestHeaders().getFirst("Content-Type");
        byte[] vBody = pExchange.getRequestBody().readAllBytes();
        Matcher vBoundary = Pattern.compile("boundary=\"?([^\";]+)").matcher((vType == null) ? "" : vType);
        if (!vBoundary.find())
            return vParts;

        // ISO-8859-1 maps each byte to one char, so binary parts survive the split unchanged.
        String vText = new String(vBody, StandardCharsets.ISO_8859_1);
        for (String vPart : vText.split(Pattern.quote("--" + vBoundary.group(1))))
        {
            int vHeaderEnd = vPart.indexOf("\r\n\r\n");
            Matcher vName = Pattern.compile("name=\"([^\"]*)\"").matcher(vPart.substring(0, Math.max(vHeaderEnd, 0)));
            if ((vHeaderEnd < 0) || !vName.find())
                continue;
            String vContent = vPart.substring(vHeaderEnd + 4, Math.max(vHeaderEnd + 4, vPart.length() - 2));
            vParts.put(vName.group(1), vContent.getBytes(StandardCharsets.ISO_8859_1));
        }
        return vParts;
    }

    private static String text(byte[] pPart)
    {
        return (pPart == null) ? "" : new String(pPart, StandardCharsets.ISO_8859_1);
    }

    private static String text(Document pDocument, String pTag)
    {
        return (pDocument.getElementsByTagName(pTag).getLength() == 0) ? "" : pDocument.getElementsByTagName(pTag).item(0).getTextContent();
    }

    private static Document xml(String pXml) throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(pXml.getBytes(StandardCharsets.UTF_8)));
    }

    private static String escape(String pText)
    {
        return pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static boolean isPng(byte[] pData)
    {
        return startsWith(pData, 0x89, 'P', 'N', 'G');
    }

    private static boolean startsWith(byte[] pData, int... pPrefix)
    {
        if (pData.length < pPrefix.length)
            return false;
        for (int i = 0; i < pPrefix.length; i++)
            if ((pData[i] & 0xff) != pPrefix[i])
                return false;
        return true;
    }

    /**
     * The clients URL-decode every body but the ping's, so each is sent URL-encoded.
     */
    private static byte[] encode(String pText)
    {
        return URLEncoder.encode(pText, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8);
    }
}
