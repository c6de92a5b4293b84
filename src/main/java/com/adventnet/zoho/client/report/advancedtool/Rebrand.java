package com.adventnet.zoho.client.report.advancedtool;

import java.util.Properties;

public class Rebrand {
	
	public String prodName;
	public String defaultProd = "zoho";
	private String serverUrl = "";
    private Properties props;
    
    private static final String PREFIXSCOPE = "ZohoReports";
    private static final String SUFFIXSCOPE = "reportsapi";

	public Rebrand(Properties p) {
		props =  p;
		String productName = p.getProperty("PRODUCT_NAME");
		if(productName == null)
		{
			serverUrl = p.getProperty("REPORT_SERVER_URL");
			serverUrl = serverUrl.replaceAll("http(s)?://", "");
			String [] dms = serverUrl.split("\\.");
		    // A host without a dot, such as localhost:8080, gives the default product name.
		    prodName = dms.length > 1 ? dms[1] : defaultProd;
		}
		else
		{
			prodName = productName;
		}
	}
	
	/**
	 * SCOPE is the configured service name followed by "/reportsapi".
	 * Without a configured service name, SCOPE will be ZohoReports/reportsapi 
	 * @return scopeName 
	 */
	public String getScopeName(){
		String scopeName = props.getProperty("SERVICENAME");
		if(scopeName == null){
			return PREFIXSCOPE+"/"+SUFFIXSCOPE;
		}
		return scopeName+"/"+SUFFIXSCOPE;
	}
	
	public boolean isZoho()
	{
		// serverUrl stays empty when PRODUCT_NAME is set, so this is then false.
		return (this.serverUrl.indexOf("zoho") != -1);
	}
	
	public String replaceWithProdName(String resp) 
	{
		if(resp == null || resp.equals(""))
		{
			return null;
		}
		
		if(isZoho())
		{
			return resp;
		}
		String orig = prodName;
		String smallProd = orig.toLowerCase();
		// Order matters: ZOHO becomes the upper-case name, adventnet.zoho and zoho the lower-case
		// one, then Zoho the capitalised one, so for prodName acme ZohoReports becomes
		// AcmeReports.
		return(resp.replaceAll("ZOHO",orig.toUpperCase()).replaceAll("adventnet.zoho",smallProd).replaceAll("zoho",smallProd).replaceAll("Zoho|ZohoReports",alterProdName(orig)));
	}
	
	private String alterProdName(String name)
	{
		char fc = name.charAt(0);
		return name.replaceAll("^"+fc,(fc+"").toUpperCase());
	}
	
	public String keyReplaceToZoho(String key)
	{
		// Literal reverse of the upper-case step, e.g. ACME_KEY becomes ZOHO_KEY for prodName
		// acme.
		return (key.replace(prodName.toUpperCase(),defaultProd.toUpperCase()));
	}
}
