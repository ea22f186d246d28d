/*
 * Walks an XML string with a pull parser and reports its contents to subclasses through three
 * hooks, which do nothing here. Parse tracks the most recently opened tag and a list of enclosing
 * tag names other than resource. Text is reported with the nearest enclosing name and its own tag.
 * Hooks fire when a child opens inside resource, and when resource or the innermost listed element
 * closes. For list containing resource containing name with text x, the calls are
 * start_param_set("list"), set_param("list","name","x"), then end_param_set("list") once when
 * resource closes and again when list closes.
 */
package jp.gartador.zipangu.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public  abstract class XMLParser{
	        
	    private String xml_dat;
	    
	    /**
	     * Subclasses in the same package can see this map; Parse itself never touches it.
	     */
	    HashMap<String, Object> map = new HashMap<String,Object>();

	    /**
	     * XMLのデータをパースして、データを読み取る
	     * 
	     * @throws IOException 
	     * @throws XmlPullParserException 
	     * 
	     */
	    public void Parse(String xml_dat) throws IOException, XmlPullParserException {
	        
	    	  XmlPullParser parser = Xml.newPullParser();
	    	  parser.setInput(new StringReader(xml_dat));
	    	  
	    	  //Element catchしたタグの名前
	    	  String tag_name = "";
	    	  
	    	  //複雑なタグの受け入れ用配列　
	    	  
	    	  ArrayList <String> elements = new ArrayList<String>();
	    	  
	    	  for ( int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next() ) {
	    		  
	    	       switch ( eventType ) {
	    	 
	    	           case XmlPullParser.START_DOCUMENT:
	    	           case XmlPullParser.END_DOCUMENT:
	    	               // nothing
	    	               break;
	    	 
	    	           case XmlPullParser.START_TAG:
	    	   
		    	        	// A tag becomes an enclosing name only when a child opens before it
		    	        	// closes, because END_TAG resets tag_name to "".
		    	        	if( !(tag_name.equals("")) ){
		    	        		//resource以外をリストに入れる
		    	        		if(!(tag_name.equals("resource"))) elements.add(tag_name);
			    	         }
	    	    	           
	    	    	           //直前のタグがresourceの時の設定関数コール
	    	    	           if(tag_name.equals("resource"))
	    	    	        	   start_param_set(elements.isEmpty() ? "" : elements.get(elements.size() - 1));

	    	    	           tag_name = parser.getName();
	    	  	
	    	               break;
	    	 
	    	           case XmlPullParser.END_TAG:
	    	    	
	    	        		if(elements.size() != 0 ){
	    	        			if(elements.get(elements.size() - 1).equals(parser.getName()))
	    	        			        	//resourceコール
	    	        			        	end_param_set(elements.get(elements.size() - 1));
	    	        			else if(parser.getName().equals("resource"))
	    	        				//resourceコール
	    		        			        	end_param_set(elements.get(elements.size() - 1));
	    	        			        	
	    	        			       }
	    	                            
	    	        		      // With repeated names, such as a inside a, the first matching
	    	        		      // entry is removed, not the last.
	    	        		      if(!(elements.isEmpty()) && elements.contains(parser.getName()))
	    	        		         elements.remove(parser.getName());
	    	        	
	    	                     tag_name = "";
	    	                   
	    	        	   
	    	               break;
	    	 
	    	           // Text that follows a closing tag, such as whitespace between elements, is
	    	           // reported with an empty tag name.
	    	           case XmlPullParser.TEXT:
	    	 
	    	        	   //要素名・タグ名と値をset
	    	        	   if(!(elements.isEmpty()) )          	
	    		        	  set_param(elements.get(elements.size() - 1) , tag_name, parser.getText());
	    	        	   else
	    	        		   set_param("" , tag_name, parser.getText());
	    	        	   
	    	               break;
	    	 
	    	       }
	    	       
	    	 }
	    }
	    	
	    //TagNameが"resource"のときの対応処理
	    protected void start_param_set(String element){
	    }

	    //resource要素の終了時の処理
	    protected void end_param_set(String element){
	    }
	    	
	   //タグ名と値を受け取る
	   protected void set_param(String element,String tagName, String value){
	   }

}
