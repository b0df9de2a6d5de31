/*
 * Parses one XML command from the sync peer into public fields: type and id, the peer's version as
 * text and as a number, and optional lists of categories, tasks and notes. The list items are
 * built by the data constructors of TasksManager and NotesManager. The constructor also reads the
 * contacts-source preference, so it needs a Context. loadXMLFromString is static and can be used
 * on its own.
 */
package com.priralor.android.pcsync.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.priralor.android.pcsync.managers.CommandManager;
import com.priralor.android.pcsync.managers.NotesManager;
import com.priralor.android.pcsync.managers.TasksManager;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class Command{
	public int type = 0;
	public int id = 0;
	public String winVersion;
	public float winVersionNum =0;
	public ArrayList<TasksManager.CategoryData> categories = null;
	public ArrayList<NotesManager.NoteData> notes = null;
	public ArrayList<TasksManager.TaskData> tasks = null;
	public boolean contactsFromEPIM;
	/**
	 * Leaves every field at its default: type and id are 0 and the lists are null.
	 */
	protected Command(){
		
	}

	/**
	 * Only the exact utf-8 declaration followed by a newline is removed; any other declaration is
	 * passed to the parser unchanged.
	 */
	public static Document loadXMLFromString(String xml) throws Exception {
		xml = xml.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n", "");
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    try {
	    	// reject DTDs so that external entities cannot be resolved
	    	factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	    } catch (ParserConfigurationException e) {
	    	// feature not supported by this parser
	    }
	    DocumentBuilder builder = factory.newDocumentBuilder();
	    
	    InputSource is = new InputSource(new StringReader(xml));
	    return builder.parse(is);
	}
	
	/**
	 * Throws if the root is not command or if type or id does not parse as an integer.
	 * contactsFromEPIM is true when the stored preference equals epim, which is also the default
	 * when it is unset.
	 */
	public Command(String xml, Context context) throws Exception {

		SharedPreferences prefs = context.getSharedPreferences("android_client_preference", Context.MODE_PRIVATE);
		String contacts = prefs.getString("ac_pref_key_contacts_type","epim");
		contactsFromEPIM = contacts.equals("epim");
		Document doc = loadXMLFromString(xml);
		Element epim = doc.getDocumentElement();
		if (!epim.getNodeName().equals("command"))throw new Exception("Parsing error");
		type = Integer.parseInt(CommandManager.getChild(epim, "type").getFirstChild().getNodeValue());
		id = Integer.parseInt(CommandManager.getChild(epim, "id").getFirstChild().getNodeValue());
		Node node =	CommandManager.getChild(epim, "epimWinVersion");
		if(node!=null && node.getFirstChild()!=null) {
			winVersion  = node.getFirstChild().getNodeValue().toLowerCase();
			// Edition words are stripped before parsing, and only the part before the first space
			// is kept. For example, "8.1 Free Build" lowercases to "8.1 free build", becomes "8.1
			// build" and then "8.1". A value that still does not parse leaves winVersionNum at 0.
			String floatVersion  = winVersion.replace("pro","").replace("free","").replace("demo","").trim();
			int spacePos = floatVersion.indexOf(" ");
			if(spacePos>0) {
				floatVersion = floatVersion.substring(0,spacePos).trim();
			}
			if(floatVersion.length()>0) {
				try {
					winVersionNum = Float.parseFloat(floatVersion);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		// Each list stays null when its section is missing and is empty when the section has no
		// matching children. Other child nodes, including whitespace text, are skipped by the name
		// check.
		node =	CommandManager.getChild(epim, "categories");
		if (node != null)
		{
			categories = new ArrayList<TasksManager.CategoryData>();
			
			Node curCategoryNode = node.getFirstChild();
			while (curCategoryNode != null)
			{
				if (curCategoryNode.getNodeName().equals("category"))
				{
					TasksManager.CategoryData categoryData = new TasksManager.CategoryData(curCategoryNode);
					categories.add(categoryData);
				}
				
				curCategoryNode = curCategoryNode.getNextSibling();
			}
		}		
		
		node =	CommandManager.getChild(epim, "tasks");
		if (node != null)
		{
			tasks = new ArrayList<TasksManager.TaskData>();
			
			Node curTaskNode = node.getFirstChild();
			
			while (curTaskNode != null)
			{
				if (curTaskNode.getNodeName().equals("task"))
				{
					TasksManager.TaskData taskData = new TasksManager.TaskData(curTaskNode);
					tasks.add(taskData);
				}
				
				curTaskNode = curTaskNode.getNextSibling();
			}
		}
		
		node =	CommandManager.getChild(epim, "notes");
		if (node != null)
		{
			notes = new ArrayList<NotesManager.NoteData>();
			
			Node curNoteNode = node.getFirstChild();
			
			while (curNoteNode != null)
			{
				if (curNoteNode.getNodeName().equals("note"))
				{
					NotesManager.NoteData noteData = new NotesManager.NoteData(curNoteNode);
					notes.add(noteData);
				}
				
				curNoteNode = curNoteNode.getNextSibling();
			}
		}
	}
}
