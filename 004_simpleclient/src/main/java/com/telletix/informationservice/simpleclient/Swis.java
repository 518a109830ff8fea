/*
 * Turns the given address into a base URL and builds one Apache HttpClient with basic-auth
 * credentials at construction; every later call appends a service path to that base. JSON calls
 * pass through callJsonHttpPost or callJsonHttpDelete into callJsonHttpRequest. That method parses
 * the body only for an application/json content type and turns any status other than 200 into a
 * JsonHttpCallException built from the body. Query methods unwrap the "results" array and convert
 * rows with the shared ObjectMapper. The single-row SOAP queries build an XML envelope by string
 * concatenation and pull column values out of the reply with regular expressions.
 */
package com.telletix.informationservice.simpleclient;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * basic SWIS client using the JSON API, plus single row queries over the SOAP API
 *
 * @see #query(String)
 */

public class Swis {

    private static final Logger logger = LoggerFactory.getLogger(Swis.class);

    /**
     * The constructor fills these in when the given address lacks a scheme, port or path. The port
     * applies to http as well as https.
     */
    private static final String DEFAULT_URL_PROTOCOL = "https";
    private static final int DEFAULT_URL_PORT = 17778;
    private static final String DEFAULT_URL_PATH = "/TelleTix/InformationService/";

    // used by querySingleRow() methods
    private static final Pattern swisV2SoapRowPattern = Pattern.compile("<data>[^<]*<(\\w+)>(.*)</\\1>[^<]*</data>");
    /**
     * For v2, the row pattern captures the first element inside <data>; because (.*) is greedy, it
     * takes everything up to the last closing tag with the same name. The column pattern then
     * takes each <name>text</name> pair inside it whose text has no '<'. No DOTALL flag is set, so
     * (.*) does not match across line breaks.
     */
    private static final Pattern swisV2SoapColumnDataPattern = Pattern.compile("<(\\w+)>([^<]*)</\\1>");
    /**
     * In the v3 row pattern the leading greedy .* makes the match settle on the last <row> on the
     * line, so only that row's content is captured. Columns are elements named c followed by
     * digits, e.g. <c0>5</c0>.
     */
    private static final Pattern swisV3SoapRowPattern = Pattern.compile("<data>.*<row>(.*)</row>.*</data>");
    private static final Pattern swisV3SoapColumnDataPattern = Pattern.compile("<(c[0-9]+)>([^<]*)</\\1>");

    private static final Pattern swisUrlPattern = Pattern.compile("^[^:^/]+://.*");

    /**
     * One client and one credentials provider, built once, serve every request this instance
     * sends.
     */
    private final HttpClient client;
    private final CredentialsProvider credentialsProvider;
    /**
     * Normalized form with an explicit port. Request paths such as "v3/Json/Query" are appended to
     * it directly.
     */
    private final String baseUrl;
    private final ObjectMapper objectMapper;
    private final URL url;

    /**
     * creates a SWIS client with default parameters
     * baseUrl may be "https://server" or "server", or "http://server[:port]/path"
     */
    public Swis(String baseUrl, String userName, String password) throws MalformedURLException,
            NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        this(baseUrl, userName, password, SwisClientParams.builder().build());
    }

    /**
     * creates a SWIS client
     * baseUrl may be "https://server" or "server", or "http://server[:port]/path"
     */
    public Swis(final String url, String userName, String password, SwisClientParams params)
            throws MalformedURLException {
        String baseUrl = url;
        if (!swisUrlPattern.matcher(baseUrl).matches()) {
            // choose https as the default protocol
            baseUrl = DEFAULT_URL_PROTOCOL + "://" + baseUrl;
        }

        // The no-op handler lets java.net.URL parse any scheme without a registered protocol
        // handler. An unsupported scheme therefore reaches the explicit check below and gets its
        // clear message; no connection is opened through tmpUrl.
        URL tmpUrl = new URL(null, baseUrl, new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return null;
            }
        });

        if (!("http".equalsIgnoreCase(tmpUrl.getProtocol()) || "https".equalsIgnoreCase(tmpUrl.getProtocol()))) {
            throw new MalformedURLException("Only http and https is supported.");
        }

        // An address without a port always gets 17778, even for http, so the scheme's usual port
        // is never used implicitly.
        int port = tmpUrl.getPort() == -1 ? DEFAULT_URL_PORT : tmpUrl.getPort();

        // add default path to URL if missing
        String path = tmpUrl.getPath();
        if (path.isEmpty() || "/".equals(path)) {
            path = DEFAULT_URL_PATH;
        }

        // The URL is rebuilt from protocol, host, port and path only, so any user info, query or
        // fragment in the input is dropped.
        baseUrl = tmpUrl.getProtocol() + "://" + tmpUrl.getHost() + ':' + port + path;

        this.url = new URL(baseUrl);
        this.baseUrl = baseUrl;
        // This mapper serializes every request body and parses every response, and getObjectMapper
        // exposes it, so callers converting results get the same settings. NON_NULL leaves null
        // properties out of each JSON body.
        this.objectMapper = new ObjectMapper();
        // allow serializing objects without any property (written as {})
        this.objectMapper
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false) // use ISO
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

        this.credentialsProvider = new BasicCredentialsProvider();
        // AuthScope.ANY offers these credentials to any host, port and realm. Each call puts this
        // provider into its own HttpClientContext.
        this.credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName, password));
        

        // Cookies are off. The retry handler allows zero retries, so a failed request is never
        // resent. BASIC is the only auth scheme, and it encodes credentials as UTF-8. Timeouts
        // come from params in milliseconds. The connection manager knows only the https and http
        // schemes and keeps a single connection, which every call releases in a finally block.
        this.client = HttpClientBuilder.create()
                .setUserAgent(params.getUserAgent())
                .disableCookieManagement()
                .setDefaultRequestConfig(
                        RequestConfig.custom()
                                .setConnectTimeout(params.getConnectionTimeout())
                                .setSocketTimeout(params.getSocketTimeout())
                                .build())
                .setDefaultConnectionConfig(
                        ConnectionConfig.custom()
                                .setCharset(StandardCharsets.UTF_8)
                                .build())
                .setRetryHandler(
                        new DefaultHttpRequestRetryHandler(0, false))
                .setDefaultAuthSchemeRegistry(
                        RegistryBuilder.<AuthSchemeProvider>create()
                                .register(AuthSchemes.BASIC, new BasicSchemeFactory(Consts.UTF_8))
                                .build())
                .setConnectionManager(
                        new BasicHttpClientConnectionManager(
                                RegistryBuilder.<ConnectionSocketFactory>create()
                                        .register("https", params.getSslConnectionSocketFactory())
                                        .register("http", new PlainConnectionSocketFactory())
                                        .build()
                        )
                )
                .build();
    }

    public URL getUrl() {
        return this.url;
    }

    /**
     * {@link ObjectMapper} configured for JSON serialization by SWIS
     */
    public ObjectMapper getObjectMapper() {
        return this.objectMapper;
    }

    /**
     * calls a SWIS verb and parses the returned JSON as instance of class
     *
     * @return the class's instance is created by {@link ObjectMapper#treeToValue(TreeNode, Class)} from the returned JSON.
     */
    public <T> T invoke(String entity, String verb, Class<T> clazz, Object... params) throws Exception {
        // The JSON tree from the untyped invoke is converted with the shared mapper, so its
        // settings decide how clazz is filled.
        JsonNode node = invoke(entity, verb, params);
        return objectMapper.treeToValue(node, clazz);
    }

    /**
     * calls a SWIS verb and returns the response JSON or null (if not parseable)
     */
    public JsonNode invoke(String entity, String verb, Object... params) throws Exception {
        logger.debug("SWIS.Invoke({}, {}, {})", entity, verb, params);

        SwisInvokeRequest requestObject = new SwisInvokeRequest();
        requestObject.parameters = params;

        // The varargs array itself is the request body, so it is serialized as a JSON array:
        // invoke("E", "V", 1, "a") posts [1,"a"] to baseUrl + "v3/Json/Invoke/E/V".
        return callJsonHttpPost(params, this.baseUrl + "v3/Json/Invoke/" + entity + '/' + verb);
    }

    /**
     * calls a SWIS query and returns a list of result JSON objects
     */
    public List<JsonNode> query(String swql) throws Exception {
        // The cast picks query(String, Map) over query(String, Class); a bare null would be
        // ambiguous between them.
        return query(swql, (Map<String, Object>)null);
    }

    /**
     * calls a SWIS query and returns a list of result JSON objects
     */
    public List<JsonNode> query(String swql, Map<String, Object> params) throws Exception {
        JsonNode response = queryImpl(swql, params);

        // Copies the array elements into a list in index order. An empty results array gives an
        // empty list.
        return IntStream.range(0, response.size()).mapToObj(response::get).collect(Collectors.toList());
    }

    /**
     * calls a SWIS query and returns the results array
     * @return results array object from SWIS response
     */
    public JsonNode queryImpl(String swql, Map<String, Object> params) throws Exception {
        logger.debug("SWIS.Query({}, {})", swql, params);

        SwisQueryRequest requestObject = new SwisQueryRequest();
        requestObject.query = swql;
        // With null params the map stays empty but non-null, so the body still carries
        // "parameters": {}.
        if (params != null)
            requestObject.parameters.putAll(params);

        // call Query
        JsonNode response = callJsonHttpPost(requestObject, this.baseUrl + "v3/Json/Query");
        // callJsonHttpRequest returns null when the reply was not JSON or failed to parse, and
        // that case is reported here as an invalid response.
        if ((response == null) || !response.isObject())
            throw new InvalidSwisResponseException("Invalid response: query");

        // Only the "results" array is returned; any other top-level fields of the reply are
        // dropped.
        response = response.get("results");
        if ((response == null) || !response.isArray())
            throw new InvalidSwisResponseException("Invalid response: query.results");

        return response;
    }

    /**
     * calls a SWIS query and returns a list of result objects of specified class
     * @param clazz Target class
     * @return list of result data converted to instances of the target class
     */
    public <T> List<T> query(String swql, Class<T> clazz) throws Exception {
        return query(swql, clazz, null);
    }

    /**
     * calls a SWIS query and returns a list of result objects of specified class
     * @param params query parameters
     * @param clazz Target class
     * @return list of result data converted to instances of the target class
     */
    public <T> List<T> query(String swql, Class<T> clazz, Map<String, Object> params) throws Exception {
        JsonNode response = queryImpl(swql, params);

        // convert each row individually
        List<T> list = new ArrayList<>(response.size());
        for (int i = 0; i < response.size(); i++) {
            // Each row is converted separately. If one row cannot be mapped to clazz, treeToValue
            // throws and no list is returned.
            T t = objectMapper.treeToValue(response.get(i), clazz);
            list.add(t);
        }

        return list;
    }

    /**
     * calls a SWIS query and returns a single instance of class
     */
    public <T> T queryForObject(String swql, Class<T> clazz) throws Exception {
        return queryForObject(swql, clazz, null);
    }

    /**
     * calls a SWIS query and returns a single instance of class
     */
    public <T> T queryForObject(String swql, Class<T> clazz, Map<String, Object> params) throws Exception {
        List<T> rows = query(swql, clazz, params);
        // All rows have already been fetched and converted; only the first is returned, and null
        // stands for an empty result.
        if (!rows.isEmpty())
            return rows.get(0);
        return null;
    }

    /**
     * calls a SWIS query and returns the string value found in propertyName of the first result
     */
    public String queryForString(String swql, String propertyName) throws Exception {
        return queryForString(swql, propertyName, null);
    }

    /**
     * calls a SWIS query and returns the string value found in propertyName of the first result
     */
    public String queryForString(String swql, String propertyName, Map<String, Object> params) throws Exception {
        List<JsonNode> queryResult = query(swql, params);
        return SwisClientUtils.getSingleStringResultFromJson(queryResult, propertyName);
    }

    /**
     * calls a SWIS query and returns the string values found in propertyName of all results
     */
    public List<String> queryForStringList(String swql, String propertyName) throws Exception {
        return queryForStringList(swql, propertyName, null);
    }

    /**
     * calls a SWIS query and returns the string values found in propertyName of all results
     */
    public List<String> queryForStringList(String swql, String propertyName, Map<String, Object> params) throws Exception {
        List<JsonNode> queryResult = query(swql, params);
        // One entry per row, in row order, so the list size equals the row count.
        return queryResult.stream()
                .map(row -> SwisClientUtils.getStringProperty(row, propertyName))
                .collect(Collectors.toList());
    }

    /**
     * subscribe to SWIS events
     * @param url notification endpoint URL
     * @return subscription ID (text after the last '=') and the full subscription ID
     */
    public SwisSubscriptionResult subscribe(String url, String entity, String userName, String password)
                throws Exception {
        logger.debug("SWIS.Subscribe({}, {}, {})", url, entity, userName);

        // create SWIS entity
        ObjectNode request = objectMapper.createObjectNode();
        // Because the request is built as an ObjectNode with a "Password" field, callJsonHttpPost
        // skips logging its body.
        request.put("EndpointAddress", url);
        request.put("Query", "SUBSCRIBE " + entity);
        request.put("Binding", "Http");
        request.put("DataFormat", "Json");
        request.put("CredentialType", "Username");
        request.put("Username", userName);
        request.put("Password", password);

        // call Create
        JsonNode response = callJsonHttpPost(request, this.baseUrl + "v3/Json/Create/System.Subscription");
        // Create replies with the new subscription's identifier as a JSON string; any other reply
        // is rejected.
        if ((response == null) || !response.isTextual())
            throw new InvalidSwisResponseException("Invalid response: subscribe");

        String fullSubscriptionId = response.textValue();

        // extract subscription ID
        int pos = fullSubscriptionId.lastIndexOf('=');
        // The short ID is the text after the last '=': "a=b=7" yields "7". Text with no '='
        // throws.
        if (pos == -1)
            throw new InvalidSwisResponseException("Invalid subscriptionId returned");

        return new SwisSubscriptionResult(fullSubscriptionId.substring(pos + 1),
                fullSubscriptionId);
    }

    /**
     * unsubscribe from server notifications
     * @param fullSubscriptionId full subscription ID as returned by {@link #subscribe}
     */
    public void unsubscribe(String fullSubscriptionId) throws Exception {
        logger.debug("SWIS.Unsubscribe({})", fullSubscriptionId);

        // The full ID is appended to the path as it is. The reply body is discarded, but a non-200
        // status still throws from callJsonHttpRequest.
        callJsonHttpDelete(this.baseUrl + "v3/Json/" + fullSubscriptionId);
    }

    /**
     * The mapper serializes this through its public fields into the Query request body.
     */
    private static class SwisQueryRequest {
        public String query;
        public Map<String, Object> parameters = new HashMap<>();
    }

    private static class SwisInvokeRequest {
        public Object[] parameters = new Object[0];
    }

    /**
     * Any object is serialized with the shared mapper before sending.
     */
    private JsonNode callJsonHttpPost(Object request, String url) throws Exception {
        StringWriter requestStr = new StringWriter();

        // serialize request as JSON
        this.objectMapper.writeValue(requestStr, request);
        String requestData = requestStr.toString();
        // Only an ObjectNode holding a "Password" key keeps its body out of the trace log; every
        // other body is logged in full.
        if (request instanceof ObjectNode && ((ObjectNode) request).has("Password")) {
            // request carries credentials, do not log its body
            logger.trace("JSON request to {} (body not logged)", url);
        } else {
            logger.trace("JSON request: {}", requestData);
        }

        HttpPost post = new HttpPost(url);
        // ContentType.APPLICATION_JSON sends the body as UTF-8 under an application/json content
        // type.
        post.setEntity(new StringEntity(requestData, ContentType.APPLICATION_JSON));

        return callJsonHttpRequest(post);
    }

    /**
     * A DELETE carries no body, but it still goes through the shared path that adds the Accept
     * header and maps error statuses.
     */
    private JsonNode callJsonHttpDelete(String url) throws Exception {
        HttpDelete delete = new HttpDelete(url);
        return callJsonHttpRequest(delete);
    }

    /**
     * Shared by POST and DELETE: it sets Accept, executes with the credentials, parses the reply
     * and turns any non-200 status into an exception.
     */
    private JsonNode callJsonHttpRequest(HttpRequestBase request) throws Exception {
        try {
            request.setHeader(HttpHeaders.ACCEPT, "application/json");

            // A fresh context per call carries the shared credentials, so no auth state from an
            // earlier call is reused through it.
            HttpClientContext context = HttpClientContext.create();
            context.setCredentialsProvider(this.credentialsProvider);

            HttpResponse response = this.client.execute(request, context);
            int statusCode = response.getStatusLine().getStatusCode();

            // The body is parsed before the status check so that a JSON error reply can supply the
            // exception's message and error code.
            JsonNode responseRoot = parseJsonIfValidContentType(response);
            if (statusCode != HttpStatus.SC_OK)
                throw createExceptionForFailedHttpCall(statusCode, responseRoot);

            logger.trace("JSON response: {}", responseRoot);
            return responseRoot;
        } finally {
            // Runs even when execute or parsing throws, handing the single managed connection back
            // so the next request can use it.
            request.releaseConnection();
        }
    }

    /**
     * Reads only the media type from the first element of the Content-Type header:
     * "application/json; charset=utf-8" gives "application/json" and is parsed. A missing or
     * different type, or any parsing failure, yields null.
     */
    private JsonNode parseJsonIfValidContentType(HttpResponse response) {
        String contentType = null;
        Header header = response.getEntity().getContentType();
        if (header != null) {
            HeaderElement[] els = header.getElements();
            if (els.length >= 1)
                contentType = els[0].getName();
        }

        if ("application/json".equalsIgnoreCase(contentType)) {
            try {
                return this.objectMapper.readValue(response.getEntity().getContent(), JsonNode.class);
            } catch (Exception e) {
                // return null as parsing error indicator
            }
        }

        return null;
    }

    /**
     * Builds the exception but does not throw it; the caller throws it.
     * {"ErrorCode":12,"Message":"boom"} gives "boom" with errorCode 12, shown as "boom (errorCode:
     * 12)". {"ErrorCode":12} alone falls through to the generic status message, still carrying 12.
     * A JSON string body becomes the message with errorCode 0.
     */
    private Exception createExceptionForFailedHttpCall(int statusCode, JsonNode root) {
        logger.trace("JSON error response: {} - {}", statusCode, root);

        // extract error code and/or message
        int errorCode = 0;
        if (root != null) {
            if (root.isObject()) {
                JsonNode node = root.get("ErrorCode");
                // A non-numeric ErrorCode is ignored and leaves 0.
                if ((node != null) && node.isNumber())
                    errorCode = node.numberValue().intValue();

                node = root.get("Message");
                if ((node != null) && node.isTextual())
                    return new JsonHttpCallException(node.textValue(), statusCode, errorCode, root);
            } else if (root.isTextual()) {
                return new JsonHttpCallException(root.textValue(), statusCode, root);
            }
        }

        return new JsonHttpCallException("Call failed with status " + statusCode, statusCode, errorCode, root);
    }

    /**
     * Unlike the JSON path, this does not read the body of a failed reply: a non-200 status throws
     * JsonHttpCallException with a null response. The body of a 200 reply is returned as UTF-8
     * text.
     */
    private String callSoapXmlHttpPost(String request, String url) throws Exception {
        HttpPost post = new HttpPost(url);

        post.setHeader(HttpHeaders.ACCEPT, "text/xml");
        post.setHeader("SOAPAction", "\"http://schemas.telletix.com/2007/08/informationservice/InformationService/QueryXml\"");
        post.setEntity(new StringEntity(request, ContentType.create("text/xml", StandardCharsets.UTF_8)));

        try {
            HttpClientContext context = HttpClientContext.create();
            context.setCredentialsProvider(this.credentialsProvider);

            HttpResponse response = this.client.execute(post, context);
            int statusCode = response.getStatusLine().getStatusCode();

            // verify HTTP status code
            if (statusCode != HttpStatus.SC_OK) {
                logger.trace("SOAP request failed: {}, {}", statusCode, response);

                throw new JsonHttpCallException("Call failed with status " + statusCode, statusCode, null);
            }

            logger.trace("SOAP response: {}", response);
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        } finally {
            post.releaseConnection();
        }
    }

    /**
     * call SWIS SOAP API v3 for the columns of a single row
     */
    public List<String> querySingleRowSoapV3(String swql, Map<String, Object> params) throws Exception {
        logger.debug("SWIS.SingleRowQuerySoapV3({}, {})", swql, params);

        // Escaping keeps characters such as '<' and '&' in the query from breaking the envelope.
        String swqlEscaped = StringEscapeUtils.escapeXml(swql);
        String paramsXml = paramsMapToXml(params);
        String requestXml = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                "<s:Header><i18n xmlns=\"http://schemas.telletix.com/2007/08/informationservice\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">" +
                "<Culture>en-US</Culture>" +
                "</i18n></s:Header>" +
                "<s:Body><QueryXml xmlns=\"http://schemas.telletix.com/2007/08/informationservice\"><query>" +
                swqlEscaped + "</query>" + paramsXml + "</QueryXml></s:Body>" +
                "</s:Envelope>";

        String responseXml = callSoapXmlHttpPost(requestXml, this.baseUrl + "v3/OrionBasic");
        // A reply that lacks the service namespace string is rejected before any row matching.
        if (!responseXml.contains("http://schemas.telletix.com/2007/08/informationservice")) {
            throw new InvalidSwisResponseException("Not an Orion.");
        }

        // search for requested column
        Matcher rowMatcher = swisV3SoapRowPattern.matcher(responseXml);
        // When no row matches, the method returns null; a row with no matching column throws below
        // instead.
        if (rowMatcher.find()) {
            String rowData = rowMatcher.group(1).trim();
            List<String> result = new ArrayList<>();

            // A column written as an empty-element tag such as <c1/>, or with attributes, does not
            // match and is skipped, so later values move up one position in the list.
            for (Matcher dataMatcher = swisV3SoapColumnDataPattern.matcher(rowData); dataMatcher.find(); ) {
                // Values are XML-unescaped and trimmed: " &lt;a&gt; " becomes "<a>".
                String value = StringEscapeUtils.unescapeXml(dataMatcher.group(2)).trim();
                result.add(value);
            }

            if (result.isEmpty()) {
                throw new InvalidSwisResponseException("No column returned");
            }

            logger.trace("SOAPv3 response: {}", result);
            return result;
        }

        return null;
    }

    /**
     * call SWIS SOAP API v2 for the columns of a single row
     */
    public List<String> querySingleRowSoapV2(String swql, Map<String, Object> params) throws Exception {
        logger.debug("SWIS.SingleRowQuerySoapV2({}, {})", swql, params);

        String swqlEscaped = StringEscapeUtils.escapeXml(swql);
        String paramsXml = paramsMapToXml(params);
        String requestXml = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                "<s:Header><i18n xmlns=\"http://schemas.telletix.com/2007/08/informationservice\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">" +
                "<Culture>en-US</Culture>" +
                "</i18n></s:Header>" +
                "<s:Body><QueryXml xmlns=\"http://schemas.telletix.com/2007/08/informationservice\"><query>" +
                swqlEscaped + "</query>" + paramsXml + "</QueryXml></s:Body>" +
                "</s:Envelope>";

        // The envelope is the same as in the v3 call; only the endpoint path and the row and
        // column patterns differ.
        String responseXml = callSoapXmlHttpPost(requestXml, this.baseUrl + "OrionBasic");
        if (!responseXml.contains("http://schemas.telletix.com/2007/08/informationservice")) {
            throw new InvalidSwisResponseException("Not an Orion.");
        }

        // search for requested column
        Matcher rowMatcher = swisV2SoapRowPattern.matcher(responseXml);
        if (rowMatcher.find()) {
            // Group 2 is the content of the first element under <data>; group 1 is only its name.
            String rowData = rowMatcher.group(2).trim();
            List<String> result = new ArrayList<>();

            // Any element name counts as a column here, not just the c-numbered names used in v3.
            for (Matcher dataMatcher = swisV2SoapColumnDataPattern.matcher(rowData); dataMatcher.find(); ) {
                String value = StringEscapeUtils.unescapeXml(dataMatcher.group(2)).trim();
                result.add(value);
            }

            if (result.isEmpty()) {
                throw new InvalidSwisResponseException("No column returned");
            }

            logger.trace("SOAPv2 response: {}", result);
            return result;
        }

        return null;
    }

    /**
     * Every value is sent with type System.String, using its toString() and escaped; a null value
     * leaves out the <value> element. {"id": 5} becomes <parameters><item
     * ...><key>id</key><type>System.String</type><value>5</value></item></parameters>, with items
     * in the map's iteration order. A null or empty map gives <parameters/>.
     */
    private String paramsMapToXml(Map<String, Object> param) {
        if (param == null || param.isEmpty()) {
            return "<parameters/>";
        }

        // <parameters>
        //     <item xmlns="http://schemas.telletix.com/2007/08/informationservice/propertybag">
        //     <key>string</key>
        //     <type>string</type>
        //     <value>string</value>
        //     </item>
        // </parameters>
        return param.entrySet().stream()
                .map(entry ->
                        "<item xmlns=\"http://schemas.telletix.com/2007/08/informationservice/propertybag\">" +
                                "<key>" + StringEscapeUtils.escapeXml(entry.getKey()) + "</key>" +
                                "<type>System.String</type>" +
                                (entry.getValue() == null ? "" : "<value>" + StringEscapeUtils.escapeXml(entry.getValue().toString()) + "</value>") +
                                "</item>"
                )
                .collect(Collectors.joining("", "<parameters>", "</parameters>"));
    }
}
