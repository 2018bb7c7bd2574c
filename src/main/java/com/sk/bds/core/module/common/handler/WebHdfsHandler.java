/*
 * Declares the Vert.x Web handler for HDFS-over-HTTP operations. Functions names each operation
 * with a dotted key under the common.webhdfs prefix, and two factories return WebHdfsHandlerImpl,
 * either bare or bound to one function. Unlike the JDBC and Redis handlers, this interface
 * supplies no default response helpers.
 */
package com.sk.bds.core.module.common.handler;

import com.sk.bds.core.module.common.handler.impl.WebHdfsHandlerImpl;
import com.sk.bds.core.module.common.service.CommonService;

import io.vertx.core.Handler;
import io.vertx.ext.web.RoutingContext;

public interface WebHdfsHandler extends Handler<RoutingContext> {
    /**
     * Constants up to DELETE_SNAPSHOT follow WebHDFS operation names, grouped by HTTP method: GET
     * first, then PUT from CREATE, POST from APPEND, and DELETE from DELETE onward.
     */
    public enum Functions {
        LIST_STATUS("common.webhdfs.liststatus"),
        GET_FILE_STATUS("common.webhdfs.getfilestatus"),
        GET_CONTENT_SUMMARY("common.webhdfs.getcontentsummary"),
        GET_FILE_CHECKSUM("common.webhdfs.getfilechecksum"),
        GET_HOME_DIRECTORY("common.webhdfs.gethomedirectory"),
        LIST_XATTRS("common.webhdfs.listxattrs"),
        OPEN("common.webhdfs.open"),
        GET_DELEGATION_TOKEN("common.webhdfs.getdelegationtoken"),
        GET_XATTRS("common.webhdfs.getxattrs"),
        GET_CHECKACCESS("common.webhdfs.checkaccess"),
        CREATE("common.webhdfs.create"),
        MKDIRS("common.webhdfs.mkdirs"),
        CREATE_SYMLINK("common.webhdfs.createsymlink"),
        RENAME("common.webhdfs.rename"),
        SET_REPLICATION("common.webhdfs.setreplication"),
        SET_OWNER("common.webhdfs.setowner"),
        SET_PERMISSION("common.webhdfs.setpermission"),
        SET_TIMES("common.webhdfs.settimes"),
        RENEW_DELEGATION_TOKEN("common.webhdfs.renewdelegationtoken"),
        CANCEL_DELEGATION_TOKEN("common.webhdfs.canceldelegationtoken"),
        CREATE_SNAPSHOT("common.webhdfs.createsnapshot"),
        RENAME_SNAPSHOT("common.webhdfs.renamesnapshot"),
        SET_XATTR("common.webhdfs.setxattr"),
        REMOVE_XATTR("common.webhdfs.removexattr"),
        APPEND("common.webhdfs.append"),
        CONCAT("common.webhdfs.concat"),
        TRUNCATE("common.webhdfs.truncate"),
        DELETE("common.webhdfs.delete"),
        DELETE_SNAPSHOT("common.webhdfs.deletesnapshot"),

        /**
         * These four are named after HTTP methods rather than after a single WebHDFS operation.
         */
        GET_HDFS_WEB("common.webhdfs.get"),
        PUT_HDFS_WEB("common.webhdfs.put"),
        POST_HDFS_WEB("common.webhdfs.post"),
        DELETE_HDFS_WEB("common.webhdfs.delete")
        ;

        private String key;
        /**
         * Each constant stores its key when it is constructed and returns it unchanged from
         * getKey.
         */
        Functions(String key) { this.key = key; }
        public String getKey() {
            return this.key;
        }
    }

    static WebHdfsHandler create(CommonService service) { return new WebHdfsHandlerImpl(service); }
    /**
     * The two-argument form binds the handler to one operation when it is created, so no later
     * setting is needed.
     */
    static WebHdfsHandler create(CommonService service, Functions function) { return new WebHdfsHandlerImpl(service, function); }
}
