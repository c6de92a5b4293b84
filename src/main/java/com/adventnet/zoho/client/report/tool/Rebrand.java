/*
 * Picks a product name from PRODUCT_NAME or, failing that, from the second dot-separated label of
 * REPORT_SERVER_URL. It then rewrites the default name in response text and keys to that product
 * name, and builds a scope string from SERVICENAME or a fixed prefix.
 */
package com.adventnet.zoho.client.report.tool;

import java.util.Properties;

public class Rebrand{

	public String prodName;
	public String defaultProd = "zoho"; // NO I18N
	private String serverUrl = ""; // NO I18N
	private Properties props;
	private static final String PREFIXSCOPE = "ZohoReports"; // NO I18N
	private static final String SUFFIXSCOPE = "reportsapi"; // NO I18N

	Rebrand(Properties props){
		this.props = props;
		// Without a config file (props null) the default product name is used.
		String productName = props == null ? defaultProd : props.getProperty("PRODUCT_NAME");
		if(productName == null){
			serverUrl = props.getProperty("REPORT_SERVER_URL");
			serverUrl = serverUrl.replaceAll("http(s)?://", "");
			String[] dms = serverUrl.split("\\.");
			// A host without a dot, such as localhost:8080, gives the default product name.
			this.prodName = dms.length > 1 ? dms[1] : defaultProd;
		}else{
			this.prodName = productName;
		}
	}
	
	public String getScopeName(){
		String scopeName = props.getProperty("SERVICENAME");
		if(scopeName == null){
			return PREFIXSCOPE +"/"+ SUFFIXSCOPE;
		}else{
			return scopeName +"/"+ SUFFIXSCOPE;
		}
	}

	public boolean isZoho(){
		// serverUrl stays empty when PRODUCT_NAME is set, so this is true only when the name came
		// from a URL that contains the default name.
		return serverUrl.indexOf("zoho") != -1;
	}
	
	public String replaceWithProdName(String resp){
		if (resp == null || resp.equals("")) {
            return null;
        }
		if(isZoho()){
			return resp;
		}
		String orig = this.prodName;
    	String smallProd = orig.toLowerCase();
		// Replacements run all-caps first, then lowercase, then capitalized; for product name
		// "abc", alterProdName turns the capitalized default into "Abc".
		return resp.replaceAll("ZOHO", orig.toUpperCase())
				   .replaceAll("adventnet.zoho", smallProd)
				   .replaceAll("zoho", smallProd)
				   .replaceAll("Zoho|ZohoReports", alterProdName(orig));
	}

	  private String alterProdName(String name)
	  {
	    char fc = name.charAt(0);
	    return name.replaceAll("^"+fc, (""+fc).toUpperCase());
	  }

	  public String keyReplaceToZoho(String key){
	      return key.replace(prodName.toUpperCase(), defaultProd.toUpperCase());
	  }
}
