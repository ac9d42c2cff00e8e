/**
 * Declares an open module, so every package allows deep reflection at runtime, and exports the
 * client packages for the v2, v3 and v4 request layers, their parameters and messages, and
 * reporting.
 */
open module com.ht.serverservice {
    // Transitive requirements make the JSON, HTTP client, multipart MIME and XML libraries
    // readable to any module that reads this one; HttpRequestBase, for example, appears in
    // ServerMessage's public constructor.
    requires transitive org.json;
    requires transitive org.apache.httpcomponents.httpclient;
    requires transitive org.apache.httpcomponents.httpcore;
    requires transitive org.apache.httpcomponents.httpmime;
    requires transitive simple.xml;
    exports com.ht.serverservice;
    exports com.ht.serverservice.apiv2;
    exports com.ht.serverservice.apiv2.tasks;
    exports com.ht.serverservice.apiv2.param.license;
    exports com.ht.serverservice.apiv2.tasks.messages;
    exports com.ht.serverservice.apiv2.param.filestree;
    exports com.ht.serverservice.apiv2.param.accounts;
    exports com.ht.serverservice.apiv2.param.profiles;
    exports com.ht.serverservice.apiv2.param;
    exports com.ht.serverservice.apiv2.param.messages;
    exports com.ht.serverservice.apiv2.param.writingsessions;
    exports com.ht.serverservice.apiv2.crypt;
    exports com.ht.serverservice.apiv3;
    exports com.ht.serverservice.apiv3.inputfields;
    exports com.ht.serverservice.apiv4;
    exports com.ht.serverservice.apiv4.dtoobjects;
    exports com.ht.serverservice.apiv4.inputfields;
    exports com.ht.serverservice.report;
}
