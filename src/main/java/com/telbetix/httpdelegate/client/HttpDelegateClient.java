/*
 * Builds one Apache HttpClient request from resolved call parameters and executes it on a client
 * the caller supplies. init must run first: it escapes and parses the URL, requires a non-empty
 * URL and method, and stores the auth mode, credential, headers, body and file. call checks the
 * credential and creates the request for the method. It attaches a body for POST, PUT and PATCH,
 * applies the header map, adds a Basic Authorization header when auth is on, and returns the
 * response to the caller.
 */
package com.telbetix.httpdelegate.client;

import com.telbetix.httpdelegate.utils.GenericUtils;

import java.io.File;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.hc.client5.http.entity.EntityBuilder;
import org.apache.hc.client5.http.entity.mime.HttpMultipartMode;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.utils.Base64;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.Method;
import org.apache.hc.core5.http.message.BasicClassicHttpRequest;
import org.apache.hc.core5.net.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HttpDelegateClient: class that permit to use apache httpclient and create httpRequest from input
 * parameters. Is also possible send files.
 */
public class HttpDelegateClient {

  private static final Logger LOGGER =
      LoggerFactory.getLogger(HttpDelegateClient.class.getName());
  /**
   * Set by init and read by call; one instance carries the state of a single request.
   */
  private URI uriAddress = null;
  private String httpMode = null;
  private String httpAuthMode = null;
  private String httpAuthUserPassword = null;
  private byte[] requestBody = null;

  private File postFile = null;

  private HashMap<String, String> headerMap = null;

  /**
   * MIME type used for bodies when the header map has no Content-Type entry.
   */
  private static final String X_WWW_URL_ENCODE = "application/x-www-form-urlencoded";

  /**
   * Init class: input needed for the call.
   */
  public void init(
      String urlAddress,
      String httpMode,
      String authMode,
      String httpAuthUserPassword,
      HashMap<String, String> headerMap,
      byte[] payload,
      File postFile) {
    LOGGER.debug("-- HttpDelegate => Init --");
    // escape characters not allowed in a URI
    try {
      setUriAddress(
          new URIBuilder(
                  urlAddress
                      .replaceAll(" ", "%20")
                      .replaceAll("\"", "%22")
                      .replaceAll("\\[", "%5B")
                      .replaceAll("\\]", "%5D")
                      .replaceAll("\\{", "%7B")
                      .replaceAll("\\}", "%7D")
                      .replaceAll(",", "%2C"))
              .build());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    setHttpMode(httpMode);
    // Only an empty URL or a null or empty method is rejected; the other values are stored
    // unchecked, so null auth, headers, body or file are accepted.
    if (GenericUtils.isNotNullAndNotEmpty(getUriAddress().toString())
        && GenericUtils.isNotNullAndNotEmpty(getHttpMode())) {

      setHttpAuthMode(authMode);
      setHttpAuthUserPassword(httpAuthUserPassword);

      setHeaderMap(headerMap);

      setRequestBody(payload);

      setPostFile(postFile);

    } else {
      throw new RuntimeException("Invalid http parameters");
    }
  }

  public ClassicHttpResponse call(CloseableHttpClient httpClient) throws Exception {
    LOGGER.debug("-- HttpDelegate => Call --");
    // Fails when auth is enabled but no credential is set, e.g. httpAuth "basic" with a null
    // credential; with a mode of "none" or an empty mode, no credential is needed.
    if (!GenericUtils.isNotNullAndNotEmpty(getHttpAuthUserPassword()) && !isAuthModeDisabled()) {
      throw new Exception(
          "Parameters Not defined or incorrected: "
              + uriAddress
              + " - httpAuth= "
              + httpAuthMode
              + " - httpAuthUserPassword= "
              + httpAuthUserPassword);
    } else {
      // -------------------------------------------------
      // Crea il tipo di chiamata
      // -------------------------------------------------
      ClassicHttpRequest httpRequest = istantiateHttpRequestMethod(httpMode);

      // -------------------------------------------------
      // Esegue
      // -------------------------------------------------
      if (GenericUtils.isNotNull(httpRequest)) {
        // -- Auth
        if (isAuthModeEnabled()) {
          // Runs after istantiateHttpRequestMethod has applied the header map, so this
          // Authorization value replaces any given in the headers.
          addPreemptiveBasicAuth(httpRequest);
        }
        LOGGER.debug("-- HttpDelegate => Call => execute --");
        // The response is returned as is; reading and closing its entity is left to the caller.
        return httpClient.execute(httpRequest);

      } else {
        throw new IllegalArgumentException("Http method not supported: " + httpMode);
      }
    }
  }

  public URI getUriAddress() {
    return uriAddress;
  }

  public void setUriAddress(URI uriAddress) {
    this.uriAddress = uriAddress;
  }

  public String getHttpMode() {
    return httpMode;
  }

  public void setHttpMode(String httpMode) {
    this.httpMode = httpMode;
  }

  public String getHttpAuthMode() {
    return httpAuthMode;
  }

  public void setHttpAuthMode(String httpAuthMode) {
    this.httpAuthMode = httpAuthMode;
  }

  public String getHttpAuthUserPassword() {
    return httpAuthUserPassword;
  }

  public void setHttpAuthUserPassword(String httpAuthUserPassword) {
    this.httpAuthUserPassword = httpAuthUserPassword;
  }

  public File getPostFile() {
    return postFile;
  }

  public void setPostFile(File postFile) {
    this.postFile = postFile;
  }

  public byte[] getRequestBody() {
    return requestBody;
  }

  public void setRequestBody(byte[] requestBody) {
    this.requestBody = requestBody;
  }

  public HashMap<String, String> getHeaderMap() {
    return headerMap;
  }

  public void setHeaderMap(HashMap<String, String> headerMap) {
    this.headerMap = headerMap;
  }

  @Override
  public String toString() {
    return "{ "
        + "uriAddress='"
        + getUriAddress()
        + '\''
        + ", httpMode='"
        + getHttpMode()
        + '\''
        + ", httpAuthMode='"
        + getHttpAuthMode()
        + '\''
        + ", httpAuthUserPassword='"
        + getHttpAuthUserPassword()
        + '\''
        + ", requestBody='"
        + getRequestBody()
        + '\''
        + ", postFilePath='"
        + getPostFile()
        + '\''
        + ", headerMap='"
        + getHeaderMap()
        + '\''
        + '}';
  }

  /**
   * Any non-empty mode other than "none", in any letter case, turns auth on, and Basic is the only
   * scheme sent: a mode of "digest" still yields a Basic header.
   */
  private boolean isAuthModeEnabled() {
    return GenericUtils.isNotNullAndNotEmpty(getHttpAuthMode())
        && !getHttpAuthMode().equalsIgnoreCase("none");
  }

  private boolean isAuthModeDisabled() {
    return !isAuthModeEnabled();
  }

  private ClassicHttpRequest istantiateHttpRequestMethod(String httpType) {
    LOGGER.debug("-- HttpDelegate => create request --");
    ClassicHttpRequest httpRequest = null;
    // The name is upper-cased, so "post" works, and init has already ensured it is non-empty; only
    // POST, PUT and PATCH get a body, and any name outside the five cases throws.
    switch (httpType.toUpperCase()) {
      case "GET":
        httpRequest = new BasicClassicHttpRequest(Method.GET, getUriAddress());
        break;
      case "POST":
        httpRequest = new BasicClassicHttpRequest(Method.POST, getUriAddress());
        httpRequest = addEntitiesToRequest(httpRequest);
        break;
      case "PUT":
        httpRequest = new BasicClassicHttpRequest(Method.PUT, getUriAddress());
        httpRequest = addEntitiesToRequest(httpRequest);
        break;
      case "PATCH":
        httpRequest = new BasicClassicHttpRequest(Method.PATCH, getUriAddress());
        httpRequest = addEntitiesToRequest(httpRequest);
        break;
      case "DELETE":
        httpRequest = new BasicClassicHttpRequest(Method.DELETE, getUriAddress());
        break;

      default:
        throw new IllegalArgumentException("Http method not supported");
    }
    // Headers are added after the body so that addHeadersToRequest can see the entity's multipart
    // content type.
    return addHeadersToRequest(httpRequest);
  }

  /**
   * Add entity to request from in input data.
   * @param httpRequest
   * @return httpRequest
   */
  private ClassicHttpRequest addEntitiesToRequest(ClassicHttpRequest httpRequest) {
    LOGGER.debug("-- HttpDelegate => add body to request --");
    // A Content-Type header value is used when present, otherwise form-urlencoded; a type without
    // a charset gets UTF-8, e.g. "application/json" becomes "application/json; charset=UTF-8".
    Optional<String> optionalContentType = findContentType();
    ContentType contentType =
        optionalContentType
            .map(ContentType::parse)
            .orElseGet(() -> ContentType.create(X_WWW_URL_ENCODE));
    if (contentType.getCharset() == null) {
      contentType = contentType.withCharset(StandardCharsets.UTF_8);
    }
    // se sono presenti sia file che parametri d'ingresso, oppure il content type e' multipart
    if ((GenericUtils.isValidFile(postFile) && GenericUtils.isNotNullAndNotEmpty(requestBody))
        || ContentType.MULTIPART_FORM_DATA.isSameMimeType(contentType)) {
      // -------------------------------------------------
      // Set content type.
      // -------------------------------------------------
      MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
      // A file without a body under a non-multipart type does not come here; it takes the
      // single-entity branch below.
      entityBuilder.setContentType(contentType);
      entityBuilder.setMode(HttpMultipartMode.EXTENDED);
      // -------------------------------------------------
      // Add string request body data
      // -------------------------------------------------
      if (GenericUtils.isNotNullAndNotEmpty(requestBody)) {
        String bodyString = new String(requestBody, StandardCharsets.UTF_8);

        // For PUT the body text is used as both the part name and its value; other methods put it
        // under the part name "input", and either way the part is declared form-urlencoded.
        if (httpMode.equalsIgnoreCase("PUT")) {
          entityBuilder.addTextBody(
              bodyString, bodyString, ContentType.APPLICATION_FORM_URLENCODED);
        } else {
          entityBuilder.addTextBody(
              "input", bodyString, ContentType.APPLICATION_FORM_URLENCODED);
        }
      }
      // -------------------------------------------------
      // add Post Files.
      // -------------------------------------------------
      if (GenericUtils.isValidFile(postFile)) {
        LOGGER.debug("-- HttpDelegate => PostFile is valid --");

        // The type is guessed from the file name, e.g. "a.txt" gives text/plain; when the guess
        // yields no type, the part is sent as application/octet-stream.
        ContentType fileContentType =
            Optional.ofNullable(ContentType.parse(URLConnection.guessContentTypeFromName(postFile.getName())))
                .orElse(ContentType.DEFAULT_BINARY);

        // The part is named after the file and carries the file's absolute path as its filename.
        entityBuilder.addBinaryBody(
            postFile.getName(), postFile, fileContentType, postFile.getAbsolutePath());
        // Adding a file resets the overall type to plain multipart/form-data, replacing the type
        // and charset set above.
        entityBuilder.setContentType(ContentType.MULTIPART_FORM_DATA);
      }
      httpRequest.setEntity(entityBuilder.build());
    } else { // body/no-multipart logic

      if (GenericUtils.isNull(contentType)) {
        contentType = ContentType.create(X_WWW_URL_ENCODE);
      }
      if (contentType.getCharset() == null) {
        contentType = contentType.withCharset(StandardCharsets.UTF_8);
      }
      // unmarshalling del payload in input
      EntityBuilder entityBuilder = EntityBuilder.create();
      entityBuilder.setContentType(contentType);
      if (GenericUtils.isNotNullAndNotEmpty(requestBody)) {
        // Text is sent only when the MIME type matches a predefined ContentType that carries a
        // charset, such as application/json or text/plain; unknown or charset-less types send the
        // raw bytes.
        if (Optional.ofNullable(ContentType.getByMimeType(contentType.getMimeType()))
            .map(ContentType::getCharset).isPresent()) {
          entityBuilder.setText(new String(requestBody, StandardCharsets.UTF_8));
        } else {
          /*
           * octet stream case
           */
          entityBuilder.setBinary(requestBody);
        }
      } else {
        // Without a body an empty text entity is still attached, so POST, PUT and PATCH always
        // carry an entity.
        entityBuilder.setText("");
      }
      if (GenericUtils.isValidFile(postFile)) {
        entityBuilder.setFile(postFile);
      }
      httpRequest.setEntity(entityBuilder.build());
    }
    return httpRequest;
  }

  private Optional<String> findContentType() {
    Optional<String> optionalContentType = Optional.empty();
    // The key must equal "Content-Type" exactly; a key spelled "content-type" is not found here,
    // and the form-urlencoded default applies.
    if (GenericUtils.isNotNullAndNotEmpty(headerMap)) {
      optionalContentType =
          headerMap.entrySet().stream()
              .filter(e -> HttpHeaders.CONTENT_TYPE.equals(e.getKey()))
              .map(Map.Entry::getValue)
              .findFirst();
    }
    return optionalContentType;
  }

  /**
   * Add header element to request.
   * @param httpRequest
   * @return httpRequest
   */
  private ClassicHttpRequest addHeadersToRequest(ClassicHttpRequest httpRequest) {
    LOGGER.debug("-- HttpDelegate => Add Header to request --");
    // Null or empty values are skipped, and setHeader replaces an earlier header of the same name;
    // with an empty map nothing is set, including the multipart Content-Type below.
    if (GenericUtils.isNotNull(headerMap) && headerMap.size() > 0) {
      for (Map.Entry<String, String> entryMap : headerMap.entrySet()) {
        String name = entryMap.getKey();
        String value = entryMap.getValue();
        if (GenericUtils.isNotNullAndNotEmpty(value) && GenericUtils.isNotNull(httpRequest)) {
          httpRequest.setHeader(name, value);
        }
      }
      // a multipart body keeps its own content type, which holds the boundary
      if (httpRequest.getEntity() != null && ContentType.MULTIPART_FORM_DATA.isSameMimeType(
          ContentType.parse(httpRequest.getEntity().getContentType()))) {
        httpRequest.setHeader(HttpHeaders.CONTENT_TYPE, httpRequest.getEntity().getContentType());
      }
    }
    return httpRequest;
  }

  /**
   * Add Authorization as header.
   * @param httpRequest
   */
  private void addPreemptiveBasicAuth(ClassicHttpRequest httpRequest) {
    LOGGER.debug("-- HttpDelegate => add basic auth --");
    // The stored credential string is encoded as it stands, as ISO-8859-1 bytes in Base64, e.g.
    // "a:b" gives "Basic YTpi".
    byte[] encodedAuth =
        Base64.encodeBase64(getHttpAuthUserPassword().getBytes(StandardCharsets.ISO_8859_1));
    String authHeader = "Basic " + new String(encodedAuth);
    httpRequest.setHeader(HttpHeaders.AUTHORIZATION, authHeader);
  }
}
