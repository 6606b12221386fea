package com.velvetec.client;

import com.velvetec.util.XMLConstants;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Reads a license: an XML document whose elements akey, token and host (the configuration
 * server's URL) are required, and https_svr_cert (the engine's CA, PEM) and log_endpoint optional.
 */
public class LicenseService {
    private final String akey;
    private final String token;
    private final String host;
    private final String httpsCa;
    private final String logEndpoint;

    /**
     * @param license the license text
     * @throws InvalidLicenseFormatException when it isn't such a document or lacks a required value
     */
    public LicenseService(String license) throws InvalidLicenseFormatException {
        if (license == null || license.trim().isEmpty()) {
            throw new InvalidLicenseFormatException("the license is empty");
        }
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            doc = factory.newDocumentBuilder().parse(
                    new ByteArrayInputStream(license.trim().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new InvalidLicenseFormatException("the license is not XML: " + e.getMessage());
        }
        akey = value(doc, XMLConstants.LIC_AKEY, true);
        token = value(doc, XMLConstants.LIC_TOKEN, true);
        host = value(doc, XMLConstants.LIC_HOST, true);
        httpsCa = value(doc, XMLConstants.LIC_HTTPS_CA, false);
        logEndpoint = value(doc, XMLConstants.LIC_LOG_ENDPOINT, false);
    }

    private static String value(Document doc, String tag, boolean required) {
        NodeList nodes = doc.getElementsByTagName(tag);
        String text = nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
        if (required && text.isEmpty()) {
            throw new InvalidLicenseFormatException("the license has no " + tag);
        }
        return text;
    }

    /** @return the account key */
    public String getAKey() {
        return akey;
    }

    /** @return the user token */
    public String getToken() {
        return token;
    }

    /** @return the configuration server's URL */
    public String getHost() {
        return host;
    }

    /** @return the engine's CA certificate (PEM), "" when none */
    public String getHttpsCa() {
        return httpsCa;
    }

    /** @return the log endpoint, "" for the default one */
    public String getLogEndpoint() {
        return logEndpoint;
    }
}
