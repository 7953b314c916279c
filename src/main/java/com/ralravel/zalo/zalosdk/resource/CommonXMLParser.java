/*
 * Reads a config.xml from an unzip folder chosen through shared preferences, parses it once with
 * dom4j, and uses it to fill in payment screens. Static entries of a page set texts and images on
 * views the Activity already has. Dynamic entries become DynamicNode descriptions handed to a
 * ViewFactory, and string and bank entries are loaded into StringResource. getInstance keeps one
 * shared instance whose path, page and context are replaced on each call. XPath results and parsed
 * nodes are cached in GlobalData maps keyed by page path, so later loads skip the XML, until
 * clearCache empties them once ten minutes have passed since the stored timestamp.
 */
package com.ralravel.zalo.zalosdk.resource;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralravel.zalo.zalosdk.common.SimpleCallback;
import com.ralravel.zalo.zalosdk.common.Utils;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.model.BankInfo;
import com.ralravel.zalo.zalosdk.model.DynamicNode;
import com.ralravel.zalo.zalosdk.model.StaticNode;
import com.ralravel.zalo.zalosdk.model.ViewFactory;
import com.ralravel.zalo.zalosdk.model.ZHiddenView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.json.JSONException;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public class CommonXMLParser {

	/**
	 * Shared instance handed out by getInstance; it stays null until getInstance is first called.
	 */
	private static CommonXMLParser commonXMLParser;
	/**
	 * Parsed config, set by initDocumentParser and left null when the file is missing or fails to
	 * parse; the load methods try parsing again while it is null.
	 */
	Document document;
	/**
	 * Folder holding ConfigUnzip, taken from getUnzipFolderPath; a change in this value makes
	 * getInstance read the document again.
	 */
	private String path;
	private String page;
	private static final String[] PAGE_ID = { "zalosdk_payment_gateway",
			"zalosdk_activity_zing_card", "zalosdk_activity_mobile_card",
			"zalosdk_merge_card", "zalosdk_redeem_code",
			"zalosdk_atm_card_info", "zalosdk_activity_atm_card_otp",
			"zalosdk_activity_sml_card", "zalosdk_vtb_sml_card",
			"zalosdk_mb_sml_card", "zalosdk_sms", "zalosdk_zingcoin" };
	protected Context context = null;
	private ViewFactory factory;

	public CommonXMLParser(Context ctx, String page) {
		 this.context = ctx;
		 this.page = page;
		 factory = new ViewFactory();
	}

	public static interface Listener {
		void onErrorLoading();
	}

	/**
	 * Told only when config.xml does not exist; the first getInstance call parses before any
	 * listener can be set, so only later parses can reach it.
	 */
	Listener listener;

	public ViewFactory getFactory() {
		return factory;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Parses the config when the folder path is new or has changed, and again whenever no document
	 * could be parsed. Context and page are overwritten on every call, so callers sharing the
	 * instance see the latest page.
	 */
	public synchronized static CommonXMLParser getInstance(
			Context ctx, String page) {
		if (commonXMLParser == null) {
			commonXMLParser = new CommonXMLParser(ctx, page);
		}
		String path = getUnzipFolderPath(ctx);
		if (TextUtils.isEmpty(commonXMLParser.path)
				|| !commonXMLParser.path.equals(path)) {
			commonXMLParser.path = path;
			try {
				commonXMLParser.initDocumentParser();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		commonXMLParser.context = ctx;
		commonXMLParser.page = page;
		if (commonXMLParser.document == null) {
			try {
				commonXMLParser.initDocumentParser();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return commonXMLParser;
	}

	/**
	 * Returns the shared instance without creating it, so the result is null until getInstance has
	 * run.
	 */
	public synchronized static CommonXMLParser getInstanceJavascript() {
		return commonXMLParser;
	}

	/**
	 * A folder stored under "unzipFolder" wins; the getString default is never used because
	 * contains was checked first. Otherwise the private "zac" directory is used, or "temp" when
	 * external storage is reported unavailable.
	 */
	private static String getUnzipFolderPath(Context ctx) {
		String path;
		if (ctx.getSharedPreferences("zacPref", Context.MODE_PRIVATE).contains(
				"unzipFolder")) {
			path = ctx.getSharedPreferences("zacPref", Context.MODE_PRIVATE)
					.getString(
							"unzipFolder",
							ctx.getDir("zac", Context.MODE_PRIVATE)
									.getAbsolutePath());

		} else if (Utils.isExternalStorageAvailable()) {
			// the config is kept where only this app can write it
			path = ctx.getDir("zac", Context.MODE_PRIVATE).getAbsolutePath();
		} else {
			path = ctx.getDir("temp", Context.MODE_PRIVATE).getAbsolutePath();
		}
		return path;
	}

	/**
	 * Parse errors and a missing file leave document as it was, null on first use. The stream is
	 * closed in finally even when reading fails, and only close can throw IOException out of this
	 * method.
	 */
	private void initDocumentParser() throws IOException {
		 InputStream in = null;
		 String filename = path + File.separator + "ConfigUnzip/config.xml";
		 File file = new File(filename);
		 if (file.exists()) {
		 try {
		 in = new BufferedInputStream(new FileInputStream(file));
		 SAXReader reader = new SAXReader();
		 // keep external entities out of the parsed config
		 try {
			 reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			 reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		 } catch (SAXException e) {
			 e.printStackTrace();
		 }
		 document = reader.read(in);
		 } 
		 catch (DocumentException e) {
				e.printStackTrace();
			}
		 catch (FileNotFoundException e) {
			 e.printStackTrace();
		 }
		 finally {
		 if (in != null) {
		 in.close();
		 }
		 }
		 } else {
		 if (listener != null) {
		 listener.onErrorLoading();
		 }
		 }
	}
	
	/**
	 * Reads a script from ConfigUnzip/js line by line with the platform default charset, rejoining
	 * lines with '\n', then trims. A missing file or any read error yields an empty string.
	 */
	public String loadJs(String jsName){
		String js = "";
		String filename = path + File.separator + "ConfigUnzip/js/" + jsName;
		File file = new File(filename);
		if (file.exists()) {
			try {
				InputStream inputStream = new FileInputStream(file);
				try {
					InputStreamReader inputStreamReader = new InputStreamReader(
							inputStream);
					BufferedReader bufferedReader = new BufferedReader(
							inputStreamReader);
					String receiveString = "";
					StringBuilder stringBuilder = new StringBuilder();
					while ((receiveString = bufferedReader.readLine()) != null) {
						stringBuilder.append(receiveString).append('\n');
					}
					js = stringBuilder.toString();
				} finally {
					inputStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		 return js.trim();
	}
	
	/**
	 * Each //resources/string element becomes a DynamicNode holding the name attribute and element
	 * text, handed to the factory with code 8. Any exception ends the loop silently, so strings
	 * after a failing entry are not loaded.
	 */
	private void loadResourceString(){
		try{
			 List<?> resourceNode = document
					 .selectNodes("//resources/string");
			 for (Iterator<?> iter = resourceNode.iterator(); iter.hasNext();) {
				 Node node = (Node) iter.next();
				 String name = node.valueOf("@name");
				 String value = node.getText();
				 if(name != null && value != null){
					 DynamicNode dynamicNode = new DynamicNode();
					 dynamicNode.name = name;
					 dynamicNode.value = value;
					 factory.produce(context, 8, dynamicNode);  
				 }
			 }
		} catch (Exception e) {
		}
	}
	
	/**
	 * Shares the dynamic XPath cache key with loadDynamicView, so whichever runs first fills it
	 * for the other. Only the first BankPager child is parsed.
	 */
	private void loadBankInfo(){
		 try {
			 String key = "//" + page + "/dynamic/*";
			 List childView = GlobalData.cachedXmlViews.get(key);
			 if (childView == null) {
				 childView = document
						 .selectNodes(key);
				 GlobalData.cachedXmlViews.put(key, childView);
			 }
			 for (Iterator<?> iterator = childView.iterator(); iterator
					 .hasNext();) {
				 Node childNode = (Node) iterator.next();
				 String name = childNode.getName();
				 if(name.equals("BankPager")){
					 parseBankPager(childNode);
					 break;
				 }
			 }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The factory's views are cleared first so views from an earlier screen are not kept; static
	 * views are then applied before dynamic ones.
	 */
	public void loadViewFromXml(Activity activity) throws IOException,
			 XmlPullParserException, JSONException {
		 if (document == null) {
			 initDocumentParser();
		 }
		 if (factory != null) {
			 factory.clearAbstractView();
		 }
		 loadStaticView(activity);
		 loadDynamicView(activity);
	}
	
	/**
	 * Loads strings only when the map is empty, so a second call does nothing until clearCache has
	 * emptied it.
	 */
	public void loadStringFromXml() throws IOException,
	 XmlPullParserException, JSONException {
		if (StringResource.mapStringResource == null
				|| StringResource.mapStringResource.size() <= 0) {
			StringResource.mapStringResource.clear();
			if (document == null) {
				initDocumentParser();
			}
			loadResourceString();
		}
	}
	
	/**
	 * Does nothing while the bank list already holds entries; a null list is created first so
	 * parseBankPager can fill it.
	 */
	public void loadBankInfoFromXml() {
		try {
			if (StringResource.bankSupport == null || StringResource.bankSupport.size() <= 0) {
				if (StringResource.bankSupport == null) {
					StringResource.bankSupport = new ArrayList<BankInfo>();
				}
				StringResource.bankSupport.clear();
				if (document == null) {
					initDocumentParser();
				}
				loadBankInfo();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * On a cache miss every static child is turned into a StaticNode of tag name, id attribute and
	 * text, and the list is cached under the XPath key. Children other than TextView and ImageView
	 * are skipped.
	 */
	private void loadStaticView(Activity activity) {
		try {
			String key = "//" + page + "/static/*";
			List staticView = GlobalData.cachedXmlViews.get(key);
			if (staticView == null) {
				staticView = new ArrayList<StaticNode>();
				List<?> nodes = document
						.selectNodes(key);
				for (Iterator<?> iter = nodes.iterator(); iter.hasNext();) {
					Node node = (Node) iter.next();
					StaticNode staticNode = new StaticNode(node.getName(),
							node.valueOf("@id"), node.getText());
					staticView.add(staticNode);
				}
				GlobalData.cachedXmlViews.put(key, staticView);
			}
			for (Iterator<?> iter = staticView.iterator(); iter.hasNext();) {
				StaticNode node = (StaticNode) iter.next();
				if (node.name.equals("TextView")) {
					setText(activity, node.id, node.text);
				} else if (node.name.equals("ImageView")) {
					setImage(activity, node.id, node.text);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void loadDynamicView(Activity activity) {
		try {
			 String key = "//" + page + "/dynamic/*";
			 List<?> childView = GlobalData.cachedXmlViews.get(key);
			 if (childView == null) {
				 childView = document
						 .selectNodes(key);
				 GlobalData.cachedXmlViews.put(key, childView);
			 }
			 int i = 0;
			 for (Iterator<?> iterator = childView.iterator(); iterator
					 .hasNext();) {
				 Node childNode = (Node) iterator.next();
				 String name = childNode.getName();
				 if (name.equals("EditText")) {
					 DynamicNode dynamicNode = GlobalData.cachedDynamicViews
							 .get(key + "EditText" + i);
					 if (dynamicNode == null) {
						 dynamicNode = parseEditText(context, childNode);
						 GlobalData.cachedDynamicViews.put(key
								 + "EditText" + i, dynamicNode);
					 }
					 factory.produce(context, 2,
							 dynamicNode);  
				 } else if (name.equals("BankPager")) {
					 parseBankPager(childNode);
				 } else if (name.equals("HiddenView")) {
					 DynamicNode dynamicNode = GlobalData.cachedDynamicViews
							 .get(key + "HiddenView" + i);
					 if (dynamicNode == null) {
						 dynamicNode = parseHiddenView(context, childNode);
						 GlobalData.cachedDynamicViews.put(key
								 + "HiddenView" + i, dynamicNode);
					 }
					 // The factory result for code 6 is cast to ZHiddenView; its id is then used
					 // to find the matching view on the screen.
					 ZHiddenView zHiddenView = (ZHiddenView) factory
							 .produce(context, 6,
									 dynamicNode);
					 int id = zHiddenView.getId();
					 View v = activity.findViewById(id);
					 // For an "input" hidden view with a nonzero maxLength, the on-screen view is
					 // cast to EditText and its filters are replaced by a single length filter.
					 if (v != null && zHiddenView.getType().equals("input")) {
						 if (zHiddenView.getMaxLength() != 0) {
							 ((EditText) v)
									 .setFilters(new InputFilter[] { new InputFilter.LengthFilter(
											 zHiddenView.getMaxLength()) });
						 }
					 }
				 } else if (name.equals("ImageView")) {
					 DynamicNode dynamicNode = GlobalData.cachedDynamicViews
							 .get(key + "ImageView" + i);
					 if (dynamicNode == null) {
						 dynamicNode = parseImageView(childNode);
						 GlobalData.cachedDynamicViews.put(key
								 + "ImageView" + i, dynamicNode);
					 }
					 factory.produce(context, 7,
							 dynamicNode);
				 }else if (name.equals("View")) {
					 DynamicNode dynamicNode = GlobalData.cachedDynamicViews
							 .get(key + "View" + i);
					 if (dynamicNode == null) {
						 dynamicNode = parseView(context, childNode);
						 GlobalData.cachedDynamicViews.put(key
								 + "View" + i, dynamicNode);
					 }
					 factory.produce(context, 9,
							 dynamicNode);
				 }
				 i++;
			 }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The id attribute is resolved to a resource id in the app package; getIdentifier gives 0 when
	 * no such id exists. The enable and background attributes are stored as raw strings.
	 */
	private static DynamicNode parseView(Context ctx, Node node)
			throws JSONException {
		DynamicNode dynamicNode = new DynamicNode();
		String id = node.valueOf("@id");
		if (!TextUtils.isEmpty(id)) {
			dynamicNode.id = ctx.getResources().getIdentifier(id,
					"id", ctx.getPackageName());
		}
		String enable =  node.valueOf("@enable");
		String background = node.valueOf("@background");
		String backgroundEnable = node.valueOf("@backgroundEnable");
		dynamicNode.enable = enable;
		dynamicNode.background = background;
		dynamicNode.backgroundEnable = backgroundEnable;
		return dynamicNode;
	}
	
	/**
	 * Joins the text of each <regex> child with ';'. For example "a" and "b" build "a b ", trim to
	 * "a b" and become "a;b". A space inside one pattern is also turned into ';', and with no
	 * regex children the result is "".
	 */
	private static String parseRegex(Node node) {
		StringBuilder regex = new StringBuilder();
		List<?> regexNodes = node.selectNodes("regex");
		 for (Iterator<?> iterator = regexNodes.iterator(); iterator
		 .hasNext();) {
			 Node reg = (Node) iterator.next();
			 regex.append(reg.getText() + " ");
		 }
		return regex.toString().trim().replaceAll(" ", ";");
	}
	
	/**
	 * Each child element that is present fills the field of the same name, and absent ones stay
	 * null. The label comes from the id attribute of <param>, while the resource id comes from the
	 * text of <id>.
	 */
	private static DynamicNode parseEditText(Context ctx, Node node) throws JSONException {
		DynamicNode dynamicNode = new DynamicNode();
		Node idNode = node.selectSingleNode("id");
		String id = null;
		if(idNode != null){
			id = idNode.getText();
		}
		if(!TextUtils.isEmpty(id)){
			dynamicNode.id = ctx.getResources().getIdentifier(id,
					"id", ctx.getPackageName());
		}
		
		Node paramNode = node.selectSingleNode("param");
		Node requireNode = node.selectSingleNode("require");
		Node errClientMessNode = node.selectSingleNode("errClientMess");
		Node cacheNode = node.selectSingleNode("cache");
		Node regexNode = node.selectSingleNode("regex");
		Node encodeNode = node.selectSingleNode("encode");
		Node patternNode = node.selectSingleNode("pattern");
		
		String param = null;
		String require = null;
		String errClientMess = null;
		String cache = null;
		String regex = null;
		String encode = null;
		String regexes = "";
		String pattern = null;
		String label = null;
		
		if(paramNode != null){
			param = paramNode.getText();
		}
		
		if(requireNode != null){
			require = requireNode.getText();
		}
		
		if(errClientMessNode != null){
			errClientMess = errClientMessNode.getText();
		}
		
		if(cacheNode != null){
			cache = cacheNode.getText();
		}
		
		if(regexNode != null){
			regex = regexNode.getText();
		}
		
		if(encodeNode != null){
			encode = encodeNode.getText();
		}
		
		regexes = parseRegex(node);
		
		if(patternNode != null){
			pattern = patternNode.getText();
		}
		
		if(paramNode != null){
			label = paramNode.valueOf("@id");
		}
		
		dynamicNode.param = param;
		dynamicNode.require = require;
		dynamicNode.errClientMess = errClientMess;
		dynamicNode.cache = cache;
		dynamicNode.regex = regex;
		dynamicNode.encode = encode;
		dynamicNode.regexes = regexes;
		dynamicNode.pattern = pattern;
		dynamicNode.label = label;
		
		return dynamicNode;
	}
	
	/**
	 * Each <bank> text is split on commas as icon, code, display name, then optional option, bank
	 * name and pay-web flag. For example "b.png,X1,Bank X,2" gives option 2, an empty bank name
	 * and flag 0. An option that is not a number stays 0. The list is filled only while it is
	 * empty, so repeated BankPager elements do not add duplicates.
	 */
	private static void parseBankPager(Node node){
		if (StringResource.bankSupport == null  || StringResource.bankSupport.size() <= 0) {
			if (StringResource.bankSupport == null) {
				StringResource.bankSupport = new ArrayList<BankInfo>();
			}
			StringResource.bankSupport.clear();
			 List<?> bankList = node
					 .selectNodes("bank");
			 for (Iterator<?> iterator = bankList.iterator(); iterator
					 .hasNext();) {
				 Node bankNode = (Node) iterator.next();
				 String bank = bankNode.getText();
				 Log.i("debuglog", "==from kim test resource=aaaa===: " + bank);
				 if(!TextUtils.isEmpty(bank)){
					 String[] parts = bank.split(",");
					 int maxIndex = parts.length;
					 
					 String icon = parts[0];
					 String bankCode = parts[1];
					 String nameDisplay = parts[2];
					 int opt = 0;
					 if(maxIndex >= 4){
						 try{
							 opt = Integer.parseInt(parts[3]);
						 } catch(NumberFormatException e){
						
						 }
					 }
					 
					 String bankName = "";
					 if(maxIndex >= 5){
						 bankName = parts[4];
					 }
					 int isPayWeb = 0;
					 if(maxIndex >= 6){
						 isPayWeb = Integer.parseInt(parts[5]);
					 }
					 
					 BankInfo bankInfo = new BankInfo(icon, bankName, opt,
							 bankCode, nameDisplay, "", isPayWeb);
					 StringResource.bankSupport.add(bankInfo);
				 }
			 }
		 }
	}
	
	/**
	 * The label is the raw id text, not the resolved resource id. maxLength defaults to 0, which
	 * means no length filter; non-numeric text throws NumberFormatException out to the caller.
	 */
	private static DynamicNode parseHiddenView(Context ctx, Node node) throws JSONException {
		DynamicNode dynamicNode = new DynamicNode() ; 
		String id = null;
		
		Node paramNode = node.selectSingleNode("param");
		Node idNode = node.selectSingleNode("id");
		Node typeNode = node.selectSingleNode("type");
		Node textNode = node.selectSingleNode("text");
		Node hintNode = node.selectSingleNode("hint");
		Node patternNode = node.selectSingleNode("pattern");
		Node maxLengthNode = node.selectSingleNode("maxLength");
		
		String param = null;
		String type = null;
		String text = null;
		String hint = null;
		String pattern = null;
		String label = null;
		int maxLength = 0;
		
		if(paramNode != null){
			param =  paramNode.getText();
		}
		if(idNode != null){
			 id =  idNode.getText();
		}
		
		if(!TextUtils.isEmpty(id)){
			dynamicNode.id = ctx.getResources().getIdentifier(id,
					"id", ctx.getPackageName());
		}
		
		label = id;

		if(typeNode != null){
			type = typeNode.getText();
		}
		
		if(textNode != null){
			text = textNode.getText();
		}
		
		if(hintNode != null){
			hint = hintNode.getText();
		}
		
		if(patternNode != null){
			pattern = patternNode.getText();
		}
		
		if(maxLengthNode != null){
			maxLength = Integer.parseInt(maxLengthNode.getText());
		}
		
		dynamicNode.param = param;
		dynamicNode.type = type;
		dynamicNode.text = text;
		dynamicNode.hint = hint;
		dynamicNode.pattern = pattern;
		dynamicNode.label = label;
		dynamicNode.maxLength = maxLength;
		
		return dynamicNode;
	}

	/**
	 * Width, height, type and scale type are kept as the raw element texts, and any that are
	 * missing stay null.
	 */
	private static DynamicNode parseImageView(Node node) throws JSONException { 
		DynamicNode dynamicNode = new DynamicNode() ;
		Node widthNode = node.selectSingleNode("width");
		Node heightNode = node.selectSingleNode("height");
		Node typeNode = node.selectSingleNode("type");
		Node scaleTypeNode = node.selectSingleNode("scaleType");
		
		String width = null;
		String height = null;
		String type = null;
		String scaleType = null;
		if(widthNode != null){
			width = widthNode.getText();
		}
		if(heightNode != null){
			height = heightNode.getText();
		}
		
		if(typeNode != null){
			type = typeNode.getText();
		}
		
		if(scaleTypeNode != null){
			scaleType = scaleTypeNode.getText();
		}
		
		dynamicNode.type = type;
		dynamicNode.width = width;
		dynamicNode.height = height;
		dynamicNode.scaleType = scaleType;
		return dynamicNode;
	}

	/**
	 * These payment-method ids all write to the single payment_method_name TextView instead of a
	 * view of their own id. Other ids are resolved by name, and a view that is missing or is not a
	 * TextView is left untouched.
	 */
	private void setText(Activity activity, String id, String text) {

		if (id.equals("zalosdk_zingcard") || id.equals("zalosdk_mobile_card")
				|| id.equals("zalosdk_merge_card")
				|| id.equals("zalosdk_atmacc")
				|| id.equals("zalosdk_redeem_code")
				|| id.equals("zalosdk_zingcoin")) {
			((TextView) activity.findViewById(R.id.payment_method_name))
					.setText(text);
		} else {
			int viewId = activity.getResources().getIdentifier(id, "id",
					activity.getPackageName());
			View v = activity.findViewById(viewId);
			if (v != null) {
				if (v instanceof ToggleButton) {
					((ToggleButton) activity.findViewById(viewId))
							.setText(text);
				} else if (v instanceof TextView) {
					((TextView) activity.findViewById(viewId)).setText(text);
				}
			}
		}

	}

	/**
	 * Images are read from ConfigUnzip/img under the current folder. The name "0.png" hides the
	 * view, and the file is still decoded. A file that is missing or cannot be decoded makes
	 * decodeFile return null, so the image is left unchanged.
	 */
	private void setImage(Activity activity, String id, String imagename) {

		int viewId = activity.getResources().getIdentifier(id, "id",
				activity.getPackageName());

		String imagePath = path + "/ConfigUnzip/img/" + imagename;
		ImageView imageView = (ImageView) activity.findViewById(viewId);
		
		if(imagename.equals("0.png") && imageView != null){
			imageView.setVisibility(View.GONE);
		}

		Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
		if (bitmap != null && imageView != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
	
	// whether any xml views are already cached
	public static boolean isLoadedXmlViewsToCache(){
		return GlobalData.cachedXmlViews.size() > 0;
	}
	
	public static void loadXmlViewsToCache(Context ctx) {
	}
	
	/**
	 * Runs loadXmlViewsToCache on a background thread, then calls the callback on the main thread
	 * with a null result.
	 */
	static public class LoadXMLViewsToCacheAsync extends AsyncTask<Void, Void, Void>{
		
		Context ctx;
		
		public LoadXMLViewsToCacheAsync(Context ctx, SimpleCallback callback) {
			super();
			this.ctx = ctx;
			this.callback = callback;
		}

		SimpleCallback callback;

		@Override
		protected Void doInBackground(Void... params) {
			CommonXMLParser.loadXmlViewsToCache(ctx);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(callback != null){
				callback.onComplete(result);
			}
		}
		
	}
	
	/**
	 * Stores the current time only when no timestamp exists, so the ten-minute window starts at
	 * the first call and later calls do not extend it.
	 */
	public static void initExpiredTimeCache(Context context){
		long expiredTime = context.getSharedPreferences("zacPref", Context.MODE_PRIVATE)
				.getLong("expiredTimeCacheView", 0);
		if(expiredTime == 0){
			Log.d("CommonXMLParser", "UpdateExpiredTimeCache!!");
			context.getSharedPreferences("zacPref", Context.MODE_PRIVATE).edit()
				.putLong("expiredTimeCacheView", System.currentTimeMillis()).commit();
		}
	}
	
	/**
	 * 600000 ms is ten minutes. With no stored timestamp, expiredTime is 0, the difference is the
	 * whole current time, and the caches are cleared at once. After clearing, the timestamp is
	 * reset, so the next clear needs another ten minutes.
	 */
	public static void clearCache(Context context){
		long expiredTime = context.getSharedPreferences("zacPref", Context.MODE_PRIVATE)
				.getLong("expiredTimeCacheView", 0);
		long timeTs = System.currentTimeMillis() - expiredTime;
		if(timeTs >= 600000L){
			Log.d("CommonXMLParser", "CLEAR ALL CACHE!!");
			GlobalData.cachedDynamicViews.clear();
			GlobalData.cachedXmlViews.clear();
			StringResource.bankSupport.clear();
			StringResource.mapStringResource.clear();
			
			Log.d("CommonXMLParser", "UpdateExpiredTimeCache!!");
			context.getSharedPreferences("zacPref", Context.MODE_PRIVATE).edit()
				.putLong("expiredTimeCacheView", System.currentTimeMillis()).commit();
		}
	}
	
}
