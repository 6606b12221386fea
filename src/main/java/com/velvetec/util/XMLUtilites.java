package com.velvetec.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.velvetec.core.Constants;
import com.velvetec.core.LocationData;
import com.velvetec.location.CellData;
import com.velvetec.location.CellTower;
import com.velvetec.location.VelveTecPhoneManager;
import com.velvetec.location.WifiData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Builds the location tags of the geopacket and parses flat server responses. An instance keeps
 * errorCode between calls, so a failed response parse also affects the err attributes of packets
 * built later.
 */
public class XMLUtilites {
	/**
	 * Set to 8 by any failure in getServerResponse and never cleared in this class. Later
	 * addAttributes calls on the same instance write that value into every err attribute.
	 */
	private int errorCode = 0;

	/**
	 * For WiFi tags we need to select only one location - <network> or <fused>.
	 * This method selects the location which we will be using for WiFi tag
	 * 
	 * @param data
	 *            - locations by provider
	 * @return the network location, else the fused one, else null
	 */
	private LocationData getWifiLocation(HashMap<String, LocationData> data) {
		LocationData ret = null;

		// Keys are matched exactly here, unlike in getLocationSource. Network wins over fused when
		// both exist.
		if (data.containsKey(LocationManager.NETWORK_PROVIDER)) {
			ret = data.get(LocationManager.NETWORK_PROVIDER);
		} else if (data.containsKey(LocationManager.FUSED_PROVIDER)) {
			ret = data.get(LocationManager.FUSED_PROVIDER);
		}

		return ret;
	}

	/**
	 * The method create string with definite format which illustrates location
	 * source.
	 * 
	 * @param locData
	 *            - source of location data
	 * @return short code of the location source, "U" if unknown
	 */
	private String getLocationSource(LocationData locData) {
		String ret = "U";

		// Matching is by substring, checked in this order. A provider name containing both
		// "network" and "fused" is therefore reported as NP.
		if (locData.getLocationProvider().contains(LocationManager.NETWORK_PROVIDER)) {
			ret = "NP";
		} else if (locData.getLocationProvider().contains(LocationManager.FUSED_PROVIDER)) {
			// The fused code also carries the Google Play services version, in parentheses after
			// "GP".
			ret = "GP" + " (Version: " + Utilites.getGooglePlayServicesVersion()
					+ ")";
		} else if (locData.getLocationProvider().contains(LocationManager.GPS_PROVIDER)) {
			ret = "SP";
		} else if (locData.getLocationProvider().contains("ExternalLocationProvider")) {
			ret = "EP";
		}

		return ret;
	}

	// Drops the fused location when it is the same as the GPS one.
	private void adjustWifiLocation(HashMap<String, LocationData> currentLocation) {
		LocationData wifiLocation;
		LocationData gpsLocation;
		// Only acts when both gps and fused are present; the GPS entry is always kept.
		if (currentLocation.containsKey(LocationManager.GPS_PROVIDER)
				&& currentLocation.containsKey(LocationManager.FUSED_PROVIDER)) {
			wifiLocation = currentLocation.get(LocationManager.FUSED_PROVIDER);
			gpsLocation = currentLocation.get(LocationManager.GPS_PROVIDER);

			if (Utilites.isEqual(wifiLocation.getLocation(), gpsLocation.getLocation())) {
				currentLocation.remove(LocationManager.FUSED_PROVIDER);
			}
		}
	}

	// Adds the <simulation> tag with every received location per provider.
	private void addRawLocation(Document document, Element rootElement,
			HashMap<String, LocationData> data, List<CellTower> cellTowers, boolean isLocProviderHandled, int retriesTime) {

		Element simulation = document.createElement("simulation");
		Element locProviderHandled = document.createElement("olsd");
		locProviderHandled.setTextContent(isLocProviderHandled?"1":"0");
		simulation.appendChild(locProviderHandled);
		Element retriesElement = document.createElement("retrycount");
		retriesElement.setTextContent(String.valueOf(retriesTime));
		simulation.appendChild(retriesElement);
		// With no cell towers, the pct element is left out entirely rather than written with a
		// count of 0.
		if(cellTowers != null && cellTowers.size() > 0){
			Element priCelltower = document.createElement("pct");
			priCelltower.setAttribute("count",  String.valueOf(cellTowers.size()));
			for (CellTower cellTower : cellTowers) {
				Element cellTowerElement = document.createElement("ct");
				cellTowerElement.setAttribute("cid",  String.valueOf(cellTower.getCellId()));
				cellTowerElement.setAttribute("mcc",  String.valueOf(cellTower.getMobileCountryCode()));
				cellTowerElement.setAttribute("mnc",  String.valueOf(cellTower.getMobileNetworkCode()));
				cellTowerElement.setAttribute("lac",  String.valueOf(cellTower.getLocationAreaCode()));
				cellTowerElement.setAttribute("ss", String.valueOf(cellTower.getSignalStrength()));
				cellTowerElement.setAttribute("age", String.valueOf(cellTower.getAge()));
				priCelltower.appendChild(cellTowerElement);
			}
			simulation.appendChild(priCelltower);
		}
		Element wifiAdapter = document.createElement("wifiadapter");
		wifiAdapter.setAttribute("status", Utilites.isWifiAvai() ? "ON" : "OFF");
		simulation.appendChild(wifiAdapter);
		boolean isWifiGsmError = false;
		if (data != null && data.size() > 0) {
			
			for (Map.Entry<String, LocationData> entry : data.entrySet()) {
				
				// The provider key becomes the element name, so every key must be a valid XML name
				// or createElement throws a DOMException.
				Element provElement = document.createElement(entry.getKey());
				List<LocationData> receivedLocs = entry.getValue().getAllLocationData();
				
				provElement.setAttribute("count", String.valueOf(receivedLocs.size()));
				for (int i =0; i<receivedLocs.size(); i++) {
					Element receivedLocElement = document.createElement("data");
					receivedLocElement.setAttribute("ts", String
							.valueOf(receivedLocs.get(i).getElapsedTime()));
					receivedLocElement.setAttribute("lat",
							String.valueOf(receivedLocs.get(i).getLocation().getLatitude()));
					receivedLocElement.setAttribute("lon",
							String.valueOf(receivedLocs.get(i).getLocation().getLongitude()));
					receivedLocElement.setAttribute("acc", String.valueOf(receivedLocs
							.get(i).getLocation().getAccuracy()));
					receivedLocElement.setAttribute("alt", String.valueOf(receivedLocs
							.get(i).getLocation().getAltitude()));
					receivedLocElement.setAttribute("speed",
							String.valueOf(receivedLocs.get(i).getLocation().getSpeed()));
					receivedLocElement.setAttribute("bearing",
							String.valueOf(receivedLocs.get(i).getLocation().getBearing()));
					// The elapsed attribute is always written, and is empty on SDK 17 and below,
					// so every data element carries the same attributes.
					if((Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1)){
						receivedLocElement.setAttribute("elapsed",
								String.valueOf(receivedLocs.get(i).getLocation().getElapsedRealtimeNanos()));
					} else {
						receivedLocElement.setAttribute("elapsed",
								"");
					}
					if(entry.getKey().equals("ExternalLocationProvider")) {
						Element request = document.createElement("request");
						request.setTextContent(receivedLocs.get(i).getRequest());
						Element response = document.createElement("response");
						response.setTextContent(receivedLocs.get(i).getResponse());
						receivedLocElement.appendChild(request);
						receivedLocElement.appendChild(response);
						// The provider-level error code is checked for each received location. Any
						// non-zero value marks the external entry for removal after the loop.
						if (entry.getValue().getErrCode() != 0) {
							isWifiGsmError = true;
						}						
					}
					provElement.appendChild(receivedLocElement);
				}
				
				simulation.appendChild(provElement);
			}
		} 
		rootElement.appendChild(simulation);
		
		// The removal waits until after the loop because removing from data while iterating its
		// entrySet would throw ConcurrentModificationException. data is non-null here, since the
		// flag is only set inside the non-empty branch.
		if(isWifiGsmError){
			data.remove("ExternalLocationProvider");
		}
		
	}

	/**
	 * Method for pocessing location data and adding that data to base tags of
	 * geopacket.<wifi>,<gsm>,<gps>
	 * 
	 * @param document
	 * @param rootElement
	 *            - geopaket tag
	 * @param data
	 *            - location data for processing
	 */
	public void addLocationData(Document document, Element rootElement,
			HashMap<String, LocationData> data, Utilites util, int wifi_acc_limit, boolean isCallGsmLocationByEngine, long timeOfRetrievalWifi,
			boolean needSubmitWifiAPS,  List<CellTower> cellTowers, boolean isLocProviderHandled, int retriesTime) {

		float wifiAccuracy = 0.0F;
		boolean gsmAlreadyDefined = false;
		// The raw simulation tag is built first, from the map as received. It still holds a fused
		// fix that adjustWifiLocation drops next. It may also remove ExternalLocationProvider from
		// data, so the tags below never see an external entry that reported an error.
		addRawLocation(document, rootElement, data,cellTowers,isLocProviderHandled,retriesTime);
		
		if (data != null && data.size() > 0) {
			// Dropping a fused fix equal to the GPS one keeps the same position from being sent as
			// both gps and wifi. If fused was the only network-type entry, the wifi error tag
			// below is added instead.
			adjustWifiLocation(data);
			Element el;
			String tagName;
			CellData cellData = VelveTecPhoneManager.getCellTowerData();
			LocationData locationData = getWifiLocation(data);
			if (locationData != null) { 
				wifiAccuracy = locationData.getLocation().getAccuracy();
			}
			
			// HashMap order is unspecified, so the order of tags under the root is not fixed.
			// Several providers can each add their own gsm or wifi element.
			for (String provider : data.keySet()) {
				GCLogger.info("Current location provider is [{0}]", provider);
				if (provider.equals(LocationManager.GPS_PROVIDER)) {
					tagName = "gps";
				} else if (provider.equals(LocationManager.NETWORK_PROVIDER)
						|| provider.equals(LocationManager.FUSED_PROVIDER)) {
					// Network and fused share one decision, driven by the accuracy of the network
					// fix, else the fused one. Example: with a limit of 100 and an accuracy of 150
					// the tag is gsm, unless an external provider is present and the engine is not
					// asked for GSM location, which forces wifi.
					if (wifiAccuracy <= wifi_acc_limit || (data.containsKey("ExternalLocationProvider") && !isCallGsmLocationByEngine)) {
						tagName = "wifi";
					} else {
						tagName = "gsm";
						gsmAlreadyDefined = true;
					}
					
				} else {
					tagName = "gsm";
					gsmAlreadyDefined = true;
				}

				// tagName is always set by the branches above. The value check skips providers
				// mapped to null.
				if (tagName != null && data.get(provider) != null) {
					el = document.createElement(tagName);
					addAttributes(el, data.get(provider),getLocationSource(data.get(provider)));
					// Access points go only on wifi tags, and only when submission is enabled. A
					// null list gives wps="0" and no access_points element; an empty list gives an
					// empty one.
					if(needSubmitWifiAPS && tagName.equals("wifi")){
						el.setAttribute("ts",  String.valueOf(timeOfRetrievalWifi));
						List<WifiData> wifiDatas = Utilites.getWifiData();
						
						el.setAttribute("wps", 
								 String.valueOf(wifiDatas != null ?  wifiDatas.size() : 0));
						
						if(wifiDatas != null){
							Element accessPoints = document.createElement("access_points");
							for (WifiData wifiData : wifiDatas) {
								Element ap = document.createElement("ap");
								ap.setAttribute("macAddress", wifiData.getMacAddress());
								ap.setAttribute("signalStrength",  String.valueOf(wifiData.getSignalStrength()));
								ap.setAttribute("signalToNoiseRatio", String.valueOf(wifiData.getSignalToNoiseRatio()));
								ap.setAttribute("age", String.valueOf(wifiData.getAge()));
								ap.setAttribute("frequency",  String.valueOf(wifiData.getFrequency()));
								ap.setAttribute("ssid", wifiData.getSSID());
								accessPoints.appendChild(ap);
							}
							el.appendChild(accessPoints);
						}
					}
					
					// Cell towers are attached to gsm tags only when the engine resolves GSM
					// location.
					if(isCallGsmLocationByEngine){
						if(tagName.equals("gsm")){
							addCellTowers(document, el, cellData);
						}	
					}
					rootElement.appendChild(el);
				}
			}
			// Whenever the engine is to resolve GSM location, the packet carries a gsm tag. If no
			// provider produced one, this placeholder holds the cell data, with err 204 when there
			// is no cell data and 203 otherwise.
			if(!gsmAlreadyDefined && isCallGsmLocationByEngine){
				el = document.createElement("gsm");
				if(cellData == null){
					el.setAttribute("err", XMLConstants.ERR_LOCATION_DATA_NOT_SHARED);
				} else {
					el.setAttribute("err", XMLConstants.ERR_LOCATION_DATA_CANT_BE_RECEIVED);
				}
				addCellTowers(document, el, cellData);
				rootElement.appendChild(el);
			}
			
			if (!data.containsKey(LocationManager.NETWORK_PROVIDER)
					 && !data.containsKey(LocationManager.FUSED_PROVIDER)) 
			{
			    addWifiTagErrorCode(document, rootElement);
			}

			if (!data.containsKey(LocationManager.GPS_PROVIDER)) {
			    addGpsTagErrorCode(document, rootElement);
			}
		} else {
			addWifiTagErrorCode(document, rootElement);
			addGpsTagErrorCode(document, rootElement);
		}
	}
	
	/**
	 * Both home_network and cell_towers are always appended, left empty when cellData is null, so
	 * a gsm tag always has the same two children.
	 */
	private void addCellTowers(Document document, Element parentElement, CellData cellData){
		Element el = document.createElement("home_network");
		Element listCellTowerElement = document.createElement("cell_towers");
		if(cellData != null){
			el.setAttribute("mcc",String.valueOf(cellData.getMobileCountryCode()));
			el.setAttribute("mnc",String.valueOf(cellData.getMobileNetworkCode()));
			el.setAttribute("radioType",cellData.getRadioType());
			el.setAttribute("carrier",cellData.getCarrier());
			for(CellTower cellTower : cellData.getCellTowers()){
				Element cellTowerElement = document.createElement("ct");
				cellTowerElement.setAttribute("cid", String.valueOf(cellTower.getCellId()));
				cellTowerElement.setAttribute("mcc", String.valueOf(cellTower.getMobileCountryCode()));
				cellTowerElement.setAttribute("mnc", String.valueOf(cellTower.getMobileNetworkCode()));
				cellTowerElement.setAttribute("lac", String.valueOf(cellTower.getLocationAreaCode()));
				cellTowerElement.setAttribute("ss", String.valueOf(cellTower.getSignalStrength()));
				cellTowerElement.setAttribute("age", String.valueOf(cellTower.getAge()));
				listCellTowerElement.appendChild(cellTowerElement);
			}
		}
		parentElement.appendChild(el);
		parentElement.appendChild(listCellTowerElement);
	}

	/**
	 * Adds the gps tag error code.
	 * 
	 * @param document
	 *            the document
	 * @param rootElement
	 *            the root element
	 */
	private void addGpsTagErrorCode(Document document, Element rootElement) {
		LocationManager locationService = (LocationManager) WeakContext.getSystemService(Context.LOCATION_SERVICE);
		Element gps = createElement(document, "gps", "");
		// err is 204 when the GPS provider is disabled and 203 when it is enabled but no GPS fix
		// was received.
		if (!locationService.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			gps.setAttribute("err", XMLConstants.ERR_LOCATION_DATA_NOT_SHARED);
		} else {
			gps.setAttribute("err", XMLConstants.ERR_LOCATION_DATA_CANT_BE_RECEIVED);
		}
		rootElement.appendChild(gps);
	}
	
	private void addWifiTagErrorCode(Document document, Element rootElement){
		LocationManager locationService = (LocationManager) WeakContext.getSystemService(Context.LOCATION_SERVICE);
		Context ctx = WeakContext.getContext();
		WifiManager wifiManager = (WifiManager) WeakContext.getSystemService(Context.WIFI_SERVICE);
		Element wifi = createElement(document, "wifi", "");
		// err is 204 when Wi-Fi is off, the network provider is disabled or Google Play services
		// is unavailable. It is 203 when all three are available but no network or fused fix was
		// received.
		if (!wifiManager.isWifiEnabled() || !locationService.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || 
				 GooglePlayServicesUtil
						.isGooglePlayServicesAvailable(ctx) != ConnectionResult.SUCCESS) {
			wifi.setAttribute("err", XMLConstants.ERR_LOCATION_DATA_NOT_SHARED);
		} else {
			wifi.setAttribute("err", XMLConstants.ERR_LOCATION_DATA_CANT_BE_RECEIVED);
		}
		rootElement.appendChild(wifi);
	}

	/**
	 * Method for getting server response. Result of method - network values and
	 * attributes for each tag.
	 * 
	 * @param is
	 *            - input stream.This stream is build from received xml response
	 *            string.
	 * @return - hash map with next format: <tag_name,value> and
	 *         <tag_name_attribute,value> for attributes.
	 */
	public HashMap<String, String> getServerResponse(InputStream is) {

		// The result is flat: only direct children of the root are read, and a later tag with the
		// same name overwrites an earlier one. On any parse failure the map comes back empty.
		HashMap<String, String> responseData = new HashMap<String, String>();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Keep entities in the server response from being resolved
		factory.setExpandEntityReferences(false);
		// DOCTYPE rejection is only enabled where the parser supports the feature. Otherwise
		// parsing goes ahead with only entity expansion turned off.
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// Feature not supported by this parser
		}
		DocumentBuilder builder = null;
		Document document = null;
		try {
			builder = factory.newDocumentBuilder();
			document = builder.parse(is);
		} catch (SAXException e) {
			errorCode = Constants.XML_PARSE_EXCEPTION;
			GCLogger.excp("An exception occured while getting a server response. Details: {0}", e.getMessage());
		} catch (IOException e) {
			errorCode = Constants.XML_PARSE_EXCEPTION;
			GCLogger.excp("An exception occured while getting a server response. Details: {0}", e.getMessage());
		} catch (ParserConfigurationException e) {
			errorCode = Constants.XML_PARSE_EXCEPTION;
			GCLogger.excp("An exception occured while getting a server response. Details: {0}", e.getMessage());
		}

		if (builder != null && document != null) {

			Element root = document.getDocumentElement();
			NodeList children = root.getChildNodes();
			Node child;
			if (children.getLength() > 0) {
				for (int i = 0; i < children.getLength(); i++) {
					child = children.item(i);

					if (child instanceof Element) {
						Element element = (Element) child;
						if (element.hasChildNodes()) {
							// Only the first child's value is kept. If that child is an element
							// rather than text, the stored value is null.
							responseData.put(element.getNodeName(), element.getFirstChild().getNodeValue());
						}

						if (element.hasAttributes()) {
							NamedNodeMap attr_map = element.getAttributes();
							for (int attr_i = 0; attr_i < attr_map.getLength(); attr_i++) {
								// Keys join the tag and attribute names; for example, <engine
								// attr="x"> gives "engine_attr" mapped to "x".
								responseData.put(MessageFormat.format("{0}_{1}", element.getNodeName(), attr_map.item(
										attr_i).getNodeName()), attr_map.item(attr_i).getNodeValue());
							}
						}
					}
				}
			}
		}

		return responseData;
	}

	/**
	 * Creates the element with a text node.
	 * 
	 * @param doc
	 *            the doc
	 * @param elementName
	 *            the element name
	 * @param elementText
	 *            the element text
	 * @return the element
	 */
	public static Element createElement(Document doc, String elementName, String elementText) {
		Element element = doc.createElement(elementName);
		// A null text becomes an empty text node, so the element always has exactly one child.
		element.appendChild(elementText == null ? doc.createTextNode("") : doc.createTextNode(elementText));
		return element;
	}

    public static String createRunningProcList(List<String> processes) {
        StringBuilder builder = null;
        if (processes != null && !processes.isEmpty()) {

            builder = new StringBuilder();

            for (String str : processes) {
                builder.append(str);
                builder.append(",");
            }

            // Drops the trailing comma; for example, ["a","b"] gives "a,b". Null or empty input
            // gives "".
            builder.deleteCharAt(builder.length() - 1);
        }

        return builder == null ? "" : builder.toString();
    }

    private void addAttributes(Element baseTag, LocationData data, String locationSource) {
		baseTag.setAttribute("lat", String.valueOf(data.getLocation().getLatitude()));
		baseTag.setAttribute("lon", String.valueOf(data.getLocation().getLongitude()));
		baseTag.setAttribute("acc", String.valueOf(data.getLocation().getAccuracy()));
		baseTag.setAttribute("alt", String.valueOf(data.getLocation().getAltitude()));
		baseTag.setAttribute("id", locationSource);
		// Carries the errorCode last set by getServerResponse, which is 0 until a parse fails.
		baseTag.setAttribute("err", String.valueOf(errorCode));
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Creates the config request.
	 * 
	 * @param akey
	 *            the akey
	 * @param token
	 *            the token
	 * @param macAddress
	 *            the mac address
	 * @return the string
	 */
	@SuppressLint("NewApi")
	public static String getConfigRequest(String akey, String token, String macAddress) {
		Transformer tr;
		StringWriter writer = null;
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder;

		try {
			docBuilder = docFactory.newDocumentBuilder();
			Document request = docBuilder.newDocument();
			// create conf_req tags
			Element root = request.createElement("conf_req");
			root.setAttribute("akey", akey);
			root.setAttribute("token", token);
			root.setAttribute("mac", macAddress);

			// create settings tag
			Element settings = request.createElement("settings");
			Element setting;

			// Each setting is named by its id only; the request sends no values.
			setting = request.createElement("setting");
			setting.setAttribute("id", "engine_url");
			settings.appendChild(setting);

			setting = request.createElement("setting");
			setting.setAttribute("id", "engine_ip_url");
			settings.appendChild(setting);

			
			setting = request.createElement("setting");
			setting.setAttribute("id", "detect_ip_by_engine");
			settings.appendChild(setting);
			
			setting = request.createElement("setting");
			setting.setAttribute("id", "G_method_url");
			settings.appendChild(setting);

			setting = request.createElement("setting");
			setting.setAttribute("id", "log_mac_addresses");
			settings.appendChild(setting);

			setting = request.createElement("setting");
			setting.setAttribute("id", "gzip_geopacket");
			settings.appendChild(setting);

			setting = request.createElement("setting");
			setting.setAttribute("id", "retransmission_attempts_count");
			settings.appendChild(setting);

			setting = request.createElement("setting");
			setting.setAttribute("id", "android_gsm_geolocation_by_engine");
			settings.appendChild(setting);

			setting = request.createElement("setting");
			setting.setAttribute("id", "wifi_acc_limit");
			settings.appendChild(setting);

			setting = request.createElement("setting");
			setting.setAttribute("id", "engine_timeout");
			settings.appendChild(setting);

			setting = request.createElement("setting");
			setting.setAttribute("id", "engine_ip_timeout");
			settings.appendChild(setting);

			setting = request.createElement("setting");
			setting.setAttribute("id", "G_method_timeout");
			settings.appendChild(setting);

			setting = request.createElement("setting");
			setting.setAttribute("id", "android_rescanning_attempts_count");
			settings.appendChild(setting);

			setting = request.createElement("setting");
			setting.setAttribute("id", "android_scanning_interval");
			settings.appendChild(setting);

			setting = request.createElement("setting");
			setting.setAttribute("id", "android_submit_wifi_aps");
			settings.appendChild(setting);

			setting = request.createElement("setting");
			setting.setAttribute("id", "android_auto_wifi_on");
			settings.appendChild(setting);

			setting = request.createElement("setting");
			setting.setAttribute("id", "android_min_wifiap_alert");
			settings.appendChild(setting);

			setting = request.createElement("setting");
			setting.setAttribute("id", "android_disabled_alert_mode");
			settings.appendChild(setting);

			setting = request.createElement("setting");
			setting.setAttribute("id", "android_send_primary_celltower");
			settings.appendChild(setting);

			setting = request.createElement("setting");
			setting.setAttribute("id", "android_primary_celltower_record_period");
			settings.appendChild(setting);

			root.appendChild(settings);

			request.appendChild(root);

			TransformerFactory transformer = TransformerFactory.newInstance();
			tr = transformer.newTransformer();
			writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			DOMSource source = new DOMSource(request);
			tr.transform(source, result);
		} catch (ParserConfigurationException e) {
			GCLogger.excp("An exception occured while creating a config request. Details: {0}", e.getMessage());
		} catch (TransformerConfigurationException e) {
			GCLogger.excp("An exception occured while creating a config request. Details: {0}", e.getMessage());
		} catch (TransformerException e) {
			GCLogger.excp("An exception occured while creating a config request. Details: {0}", e.getMessage());
		}

		String rc;
		// writer is still null when the builder or transformer could not be created, and the
		// result is then "".
		if(writer == null){
			rc = "";
		} else {
			rc = writer.toString();
		}
		try {
			if (writer != null) {
				writer.close();
			}
		} catch (IOException e) {
			GCLogger.excp("An exception occured while creating a config request. Details: {0}", e.getMessage());
		}

		return rc;

	}

}
