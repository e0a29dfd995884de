/*
 * Turns an access-permission description into an XACML 2.0 Policy document. The rules come either
 * from a template document or from resource and action strings. Each createPolicy call starts a
 * fresh document in the doc field, then fills it in a fixed order: root attributes, a policy
 * Target that matches the group and role, one Permit Rule per permission, and a final Deny rule.
 * Every helper creates its nodes through that shared field, so helpers only work after
 * createPolicy has set it. Template fragments come from another document and are copied in with
 * importNode before they are appended. Rule order matters because the policy uses
 * ordered-permit-overrides: any matching Permit wins, and the trailing Deny catches everything
 * else.
 */
package com.lanbelor.authorization.xacml.creator;

import com.lanbelor.authorization.PolicyTemplate;
import com.lanbelor.xml.writer.XmlSerializer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds XACML 2.0 Policies as DOM trees. Every createPolicy overload starts a new document and
 * appends its Policy element as that document's element, so one instance can build any number of
 * policies.
 */
public class PolicyCreator {

	/**
	 * Created once in the constructor and reused for every new document.
	 */
	private DocumentBuilder builder = null;
	/**
	 * The document being built by the current createPolicy call; each call replaces it, so calls
	 * on one instance must not interleave.
	 */
	private Document doc = null;

	/**
	 * Loads a template file, builds a policy for one application and role with no group, writes it
	 * through XmlSerializer, and prints the elapsed milliseconds.
	 */
	public static void main(String[] args) throws Exception {
		long s = System.currentTimeMillis();
		PolicyCreator p = new PolicyCreator();
		PolicyTemplate permission = new PolicyTemplate("Zentraler Administrator",
				"SpiritEHR", null, null, new FileInputStream(
						"E:\\development\\projects\\LandaNia\\"
								+ "src\\policyTemplate\\SpiritEHR.xml"));
		// A null group gives no group SubjectMatch, so only the role is matched.
		Document xml = p.createPolicy("SpiritEHR", null,
				"Zentraler Administrator", permission);
		XmlSerializer xml_serializer = new XmlSerializer();
		xml_serializer.serialize(xml, new FileOutputStream("c:SpiritEHR.xml"));
		System.out.println("ready " + (System.currentTimeMillis() - s));
	}

	/**
	 * Each instance keeps one document builder; the elements of a policy belong to the document
	 * its createPolicy call starts.
	 */
	public PolicyCreator() throws ParserConfigurationException {
		this.builder = DocumentBuilderFactoryImpl.newInstance()
				.newDocumentBuilder();
	}

	/**
	 * Builds the policy from a template: its root element may carry an xacml child that supplies
	 * the policy Target, and its configurationNode children supply the rules.
	 */
	public Document createPolicy(String application, String group, String role,
			PolicyTemplate permission) {
		// A new document per call, so a Document returned earlier is not changed by later calls.
		this.doc = this.builder.newDocument();
		Element root = createRootNode(this.doc.createElement("Policy"),
				application, role);
		createTarget(root, permission.getDocument().getDocumentElement(), group,
				role);
		createRules(root, permission.getDocument().getDocumentElement(), group,
				role);
		// Appended after every Permit rule, so with ordered-permit-overrides a request gets Deny
		// only when no earlier Permit rule applies.
		createDenyAllOthers(root);
		// The root becomes the document element only after it is fully built; helpers that need
		// this.doc use it only as a node factory until then.
		this.doc.appendChild(root);
		return this.doc;
	}

	/**
	 * Wraps the single resource and its actions in a one-element ResourceTarget array and
	 * delegates.
	 */
	public Document createPolicy(String application, String group, String role,
			String resource, String[] actions) throws Exception {
		return createPolicy(application, group, role, new ResourceTarget[] { new ResourceTarget(
				resource, actions) });
	}

	/**
	 * The template-free path: the Target always uses Any elements except for the subject matches,
	 * and each ResourceTarget becomes one Permit rule.
	 */
	public Document createPolicy(String application, String group, String role,
			ResourceTarget[] resources) throws Exception {
		this.doc = this.builder.newDocument();
		Element root = createRootNode(this.doc.createElement("Policy"),
				application, role);
		// Only group and role narrow the policy Target; resources and actions are matched inside
		// the rules.
		createTarget(root, group, role);
		// A null array adds no Permit rules, leaving only the Deny rule.
		createRules(root, resources);
		createDenyAllOthers(root);
		this.doc.appendChild(root);
		return this.doc;
	}

	/**
	 * Sets the XACML namespace and schema attributes as plain attributes on the Policy element; it
	 * does not call the DOM namespace methods.
	 */
	private Element createRootNode(Element root, String application,
			String role) {
		root.setAttribute("xmlns", "urn:oasis:names:tc:xacml:2.0:policy:schema:os");
		root.setAttribute("xmlns:xacml-context",
				"urn:oasis:names:tc:xacml:2.0:context:schema:os");
		root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		root.setAttribute("xsi:schemaLocation",
				"urn:oasis:names:tc:xacml:2.0:policy:schema:os"
						+ " access_control-xacml-2.0-policy-schema-os.xsd");
		// Spaces are removed after joining, e.g. application "My App" and role "Admin User" give
		// the suffix "MyApp:AdminUser". A null value is joined as the text "null", and the group
		// is never part of the id.
		root.setAttribute("PolicyId", new StringBuilder(
				"urn:oasis:names:tc:xacml:2.0:example:policyid:").append(
				(application + ":" + role).replaceAll(" ", "")).toString());
		// With this algorithm, rules are evaluated in document order and any Permit outcome
		// overrides a Deny.
		root.setAttribute("RuleCombiningAlgId",
				"urn:oasis:names:tc:xacml:1.1:rule-combining-algorithm:"
						+ "ordered-permit-overrides");
		return root;
	}

	/**
	 * Each of the four Target sections is taken from the template's xacml element when present;
	 * any section that is missing falls back to its Any form.
	 */
	private void createTarget(Element root, Element permission_root,
			String group, String role) {
		// A null identifier means the first direct child named xacml.
		Element xacml = getXacmlTag(permission_root, null);
		Element target = this.doc.createElement("Target");
		if (xacml == null) {
			// With no xacml element this matches createTarget(root, group, role).
			target.appendChild(createEmptySubjects(createSubjectMatch(group,
					role)));
			target.appendChild(createEmptyResources());
			target.appendChild(createEmptyActions());
			target.appendChild(createEmptyEnvironments());
		} else {
			// The template's Subjects, Resources, Actions and Environments are copied in, and the
			// group and role matches are added to its first Subject.
			target.appendChild(addSubjects(xacml, createSubjectMatch(group,
					role)));
			target.appendChild(addResources(xacml));
			target.appendChild(addActions(xacml));
			target.appendChild(addEnvironments(xacml));
		}
		root.appendChild(target);
	}

	/**
	 * Restricts only subjects; resources, actions and environments match anything.
	 */
	private void createTarget(Element root, String group, String role) {
		Element target = this.doc.createElement("Target");
		target.appendChild(createEmptySubjects(createSubjectMatch(group, role)));
		target.appendChild(createEmptyResources());
		target.appendChild(createEmptyActions());
		target.appendChild(createEmptyEnvironments());
		root.appendChild(target);
	}

	/**
	 * Returns zero, one or two matches in group-then-role order; with both null the array is
	 * empty, and callers turn that into AnySubject.
	 */
	private Element[] createSubjectMatch(String group, String role) {
		List<Element> list = new ArrayList<Element>();
		if (group != null)
			list.add(createSpecialSubjectMatch("group", group));
		if (role != null)
			list.add(createSpecialSubjectMatch("role", role));
		// Passing a zero-length array lets toArray allocate one of the right size.
		return list.toArray(new Element[0]);
	}

	/**
	 * The id is used unchanged as the AttributeId, so requests must carry subject attributes named
	 * exactly "group" or "role".
	 */
	private Element createSpecialSubjectMatch(String id, String value) {
		Element SubjectMatch = this.doc.createElement("SubjectMatch");
		SubjectMatch.setAttribute("MatchId", "urn:oasis:names:tc:xacml:"
				+ "1.0:function:string-equal");

		Element AttributeValue = this.doc.createElement("AttributeValue");
		AttributeValue.setAttribute("DataType", "http://www.w3.org/2001/"
				+ "XMLSchema#string");
		// XACML's string-equal is case-sensitive, so the value must match the request attribute
		// exactly.
		AttributeValue.appendChild(this.doc.createTextNode(value));

		Element SubjectAttributeDesignator = this.doc.createElement("SubjectAttributeDesignator");
		SubjectAttributeDesignator.setAttribute("AttributeId", id);
		SubjectAttributeDesignator.setAttribute("DataType",
				"http://www.w3.org/2001/XMLSchema#string");

		SubjectMatch.appendChild(AttributeValue);
		SubjectMatch.appendChild(SubjectAttributeDesignator);
		return SubjectMatch;
	}

	/**
	 * Scans only direct children; nested configurationNodes are reached by createRule calling back
	 * into this method.
	 */
	private void createRules(Element root, Element permission_root,
			String group, String role) {
		NodeList list = permission_root.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			// Text and other nodes are skipped by the name test, so template whitespace between
			// elements has no effect.
			if (n.getNodeName().equals("configurationNode"))
				createRule(root, (Element) n, group, role);
		}
	}

	/**
	 * Adds one Permit rule per entry child of the node, then recurses into nested
	 * configurationNode children, so a node's own rules come before those of its descendants.
	 */
	private void createRule(Element root, Element configurationNode,
			String group, String role) {
		NodeList list = configurationNode.getChildNodes();
		// A childless node has no entries or nested nodes; the call just finds nothing.
		if (list.getLength() == 0) {
			createRules(root, configurationNode, group, role);
			return;
		}
		// An xacml child, if any, gives a template Rule and Resources that each entry fills in;
		// otherwise each entry's rule is built from scratch.
		Element xacml = getXacmlTag(configurationNode, null);
		if (xacml == null) {
			for (int i = 0; i < list.getLength(); i++) {
				Node n = list.item(i);
				// Each entry is one rule. Its resource is the xacml-resource attribute if present,
				// otherwise the name attribute, and it is matched as an anyURI.
				if (n.getNodeName().equals("entry")) {
					Element Rule = this.doc.createElement("Rule");
					Rule.setAttribute("Effect", "Permit");

					Element Target = this.doc.createElement("Target");
					Element Resources = this.doc.createElement("Resources");
					String resource = null;
					// The name attribute is read without a check, so an entry without either
					// attribute fails with a NullPointerException.
					if (n.getAttributes().getNamedItem("xacml-resource") != null)
						resource = n.getAttributes().getNamedItem(
								"xacml-resource").getNodeValue();
					else
						resource = n.getAttributes().getNamedItem("name")
								.getNodeValue();
					Resources.appendChild(createResource("uri", resource));
					// Widget children such as textField add further Resource elements. In XACML
					// these are alternatives: any one matching is enough.
					addResources(n, Resources);
					Target.appendChild(Resources);
					// Returns the id of the last contributing checkBox or radioButton. E.g.
					// resource "records" with last action "read" gives RuleId "records:read", and
					// with no such child the id ends in ":null".
					String action = addActions(n, Target);
					Rule.setAttribute("RuleId", new StringBuilder(resource)
							.append(":").append(action).toString());
					Rule.appendChild(Target);
					// Adds a Condition only when the entry has date, time, dateTime or list
					// children.
					addCondition(n, Rule);

					// A copy is appended; the Rule built here already belongs to this.doc.
					root.appendChild(this.doc.importNode(Rule, true));
				}
			}
			// Descends into nested configurationNodes after this node's entries.
			createRules(root, configurationNode, group, role);
		} else {
			// Rule is read from the template's xacml element, so it belongs to the template
			// document until it is imported.
			Element Rule = getXacmlTag(xacml, "Rule");
			Element Target = this.doc.createElement("Target");
			// The Target starts with a copy of the template's Resources; each entry adds its own
			// Resource elements to it.
			Target.appendChild(Target.getOwnerDocument().importNode(
					getXacmlTag(xacml, "Resources"), true));
			// Snapshots are taken before the loop, so each entry starts from the unchanged
			// template Rule and a Target holding only the template Resources, rather than from
			// what earlier entries added.
			Element RuleClone = (Element) Rule.cloneNode(true);
			Element TargetClone = (Element) Target.cloneNode(true);
			for (int i = 0; i < list.getLength(); i++) {
				Node n = list.item(i);
				if (n.getNodeName().equals("entry")) {
					// The action id is appended to whatever RuleId the template Rule already
					// carries, e.g. "base" becomes "base:read".
					String action = addActions(n, Target);
					Rule.setAttribute("RuleId", new StringBuilder(Rule
							.getAttribute("RuleId")).append(":")
							.append(action).toString());
					// Looks up the Resources inside this entry's Target; the Target itself was
					// created in this.doc.
					addResources(n, getXacmlTag(Target, "Resources"));
					Rule.appendChild(Rule.getOwnerDocument().importNode(
							Target, true));
					addCondition(n, Rule);

					root.appendChild(this.doc.importNode(Rule, true));
					// Restores fresh copies for the next entry. The rule just appended is an
					// imported copy, so these clones do not affect it.
					Rule = (Element) RuleClone.cloneNode(true);
					Target = (Element) TargetClone.cloneNode(true);
				}
			}
			createRules(root, configurationNode, group, role);
		}
	}

	/**
	 * Each ResourceTarget gives one Permit rule, in array order.
	 */
	private void createRules(Element root, ResourceTarget[] resources) {
		if (resources == null)
			return;
		for (int i = 0; i < resources.length; i++)
			createRules(root, resources[i].getResource(), resources[i]
					.getActions());
	}

	/**
	 * Builds one Permit rule for a resource, matched as a URI or as a string, with an Actions
	 * element listing each action string. The RuleId is the resource itself. Actions must not be
	 * null.
	 */
	private void createRules(Element root, String resource, String[] actions) {
		Element Rule = this.doc.createElement("Rule");
		Rule.setAttribute("Effect", "Permit");

		Element Target = this.doc.createElement("Target");
		Element Resources = this.doc.createElement("Resources");
		// The same value is matched both as anyURI and as string. Resource elements in one
		// Resources are alternatives, so either request data type matches.
		Resources.appendChild(createResource("uri", resource));
		// Resource elements created here belong to this.doc, so no import is needed.
		Resources.appendChild(createResource("string", resource));
		Target.appendChild(Resources);
		Element Actions = this.doc.createElement("Actions");
		for (int i = 0; i < actions.length; i++)
			Actions.appendChild(createAction(actions[i]));
		Target.appendChild(Target.getOwnerDocument()
				.importNode(Actions, true));
		// Unlike template rules, the RuleId holds no action part, so two ResourceTargets with the
		// same resource get the same RuleId.
		Rule.setAttribute("RuleId", resource);
		Rule.appendChild(Target);
		root.appendChild(Rule);
	}

	/**
	 * Adds an Actions element to Target and returns the action id used for the RuleId. If the
	 * entry has no children at all, Actions holds AnyAction. Only element children
	 * named checkBox or radioButton contribute.
	 */
	private String addActions(Node entry_node, Element Target) {
		String action = null;
		Element Actions = this.doc.createElement("Actions");
		// The children decide the actions; only elements named checkBox or radioButton produce an
		// Action.
		NodeList list = entry_node.getChildNodes();
		// An entry with children but no checkBox or radioButton gets an empty Actions element, not
		// AnyAction.
		if (list.getLength() == 0)
			Actions.appendChild(this.doc.createElement("AnyAction"));
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE)
				if ((n.getNodeName().equals("checkBox"))
						|| (n.getNodeName().equals("radioButton"))) {
					Element Action = null;
					Element xacml = getXacmlTag(n, null);
					if (xacml == null) {
						// Without an xacml child the Action is built from the widget's attributes,
						// with the "NO:" prefix when value is not "true".
						Action = createAction(n);
						Element AttributeValue = getXacmlTag(
								getXacmlTag(Action, "ActionMatch"),
								"AttributeValue");
						// The text is read back from the built Action so the returned id matches
						// what was written.
						action = AttributeValue.getFirstChild()
								.getNodeValue();
						// The prefix is dropped only from the returned id, e.g. "NO:write" gives
						// RuleId part "write", while the Action keeps matching "NO:write".
						if (action.startsWith("NO:"))
							action = action.substring(3, action.length());
					} else {
						// Any value other than exactly "true", including "TRUE", gives the "NO:"
						// prefix.
						String effect = n.getAttributes()
								.getNamedItem("value").getNodeValue()
								.equals("true") ? "" : "NO:";
						Action = getXacmlTag(xacml, "Action");
						Element AttributeValue = getXacmlTag(
								getXacmlTag(Action, "ActionMatch"),
								"AttributeValue");
						action = AttributeValue.getFirstChild()
								.getNodeValue();
						System.out.println("->" + action);
						// Writes the prefixed value into the template's Action text before it is
						// imported below.
						AttributeValue.getFirstChild().setNodeValue(
								effect + action);
					}
					Actions.appendChild(Actions.getOwnerDocument()
							.importNode(Action, true));
				}
		}
		// The Actions element is created in this.doc, so the import adds a copy of it.
		Target.appendChild(Target.getOwnerDocument().importNode(Actions,
				true));
		// The returned id is unprefixed in the built case but may carry the template's text in the
		// xacml case.
		return action;
	}

	/**
	 * Needs a value attribute plus either xacml-action or key; a missing attribute fails with a
	 * NullPointerException.
	 */
	private Element createAction(Node node) {
		String action = null;
		// xacml-action takes precedence over key.
		if (node.getAttributes().getNamedItem("xacml-action") != null)
			action = node.getAttributes().getNamedItem("xacml-action")
					.getNodeValue();
		else
			action = node.getAttributes().getNamedItem("key").getNodeValue();
		// E.g. key="print" value="false" gives action text "NO:print"; value="true" gives "print".
		String effect = node.getAttributes().getNamedItem("value")
				.getNodeValue().equals("true") ? "" : "NO:";
		return createAction(effect + action);
	}

	/**
	 * Builds an Action that matches the standard action-id attribute by string-equal against the
	 * given text.
	 */
	private Element createAction(String action) {
		Element Action = this.doc.createElement("Action");
		Element ActionMatch = this.doc.createElement("ActionMatch");
		ActionMatch.setAttribute("MatchId", "urn:oasis:names:tc:xacml:1.0:function:string-equal");
		Element AttributeValue = this.doc.createElement("AttributeValue");
		AttributeValue.setAttribute("DataType", "http://www.w3.org/2001/"
				+ "XMLSchema#string");
		AttributeValue.appendChild(this.doc.createTextNode(action));
		Element ActionAttributeDesignator = this.doc.createElement("ActionAttributeDesignator");
		ActionAttributeDesignator.setAttribute("AttributeId",
				"urn:oasis:names:tc:xacml:1.0:action:action-id");
		ActionAttributeDesignator.setAttribute("DataType", "http://www.w3.org/2001/"
						+ "XMLSchema#string");
		ActionMatch.appendChild(AttributeValue);
		ActionMatch.appendChild(ActionAttributeDesignator);
		Action.appendChild(ActionMatch);
		return Action;
	}

	/**
	 * Adds one Resource per textField, passwordField, comboBox or slider child; any other child
	 * adds nothing.
	 */
	private void addResources(Node entry_node, Element Resources) {
		Element Resource = null;
		NodeList list = entry_node.getChildNodes();
		if (list.getLength() == 0)
			return;
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			// The type attribute chooses the data type in createResource, and the value attribute
			// is the match value.
			if ((n.getNodeType() == Node.ELEMENT_NODE)
					&& ((n.getNodeName().equals("textField"))
							|| (n.getNodeName().equals("passwordField"))
							|| (n.getNodeName().equals("comboBox")) || (n
							.getNodeName().equals("slider")))) {
				Element xacml = getXacmlTag(n, null);
				// Both attributes are read without a check and must be present.
				if (xacml == null) {
					Resource = createResource(n.getAttributes()
							.getNamedItem("type").getNodeValue(), n
							.getAttributes().getNamedItem("value")
							.getNodeValue());
				} else {
					String res = n.getAttributes().getNamedItem("value")
							.getNodeValue();
					// The template Resource keeps its own MatchId and DataType; only its
					// AttributeValue text is replaced with the widget's value.
					Resource = getXacmlTag(xacml, "Resource");
					getXacmlTag(getXacmlTag(Resource, "ResourceMatch"),
							"AttributeValue").getFirstChild().setNodeValue(
							res);
				}
				// Imported so that a template Resource from another document can be appended.
				Resources.appendChild(Resources.getOwnerDocument()
						.importNode(Resource, true));
			}
		}
	}

	/**
	 * Maps a type name, compared case-insensitively, to a matching XACML equality function and XML
	 * Schema data type.
	 */
	private Element createResource(String type, String resource) {
		Element Resource = this.doc.createElement("Resource");
		Element ResourceMatch = this.doc.createElement("ResourceMatch");
		Element AttributeValue = this.doc.createElement("AttributeValue");
		Element ResourceAttributeDesignator = this.doc.createElement("ResourceAttributeDesignator");
		ResourceAttributeDesignator.setAttribute("AttributeId",
				"urn:oasis:names:tc:xacml:1.0:resource:resource-id");
		// A type that matches no branch leaves MatchId and both DataType attributes unset; a null
		// type throws a NullPointerException.
		if (type.equalsIgnoreCase("string")) {
			ResourceMatch.setAttribute("MatchId", "urn:oasis:names:tc:xacml"
					+ ":1.0:function:string-equal");
			AttributeValue.setAttribute("DataType", "http://www.w3.org/2001/"
					+ "XMLSchema#string");
			ResourceAttributeDesignator.setAttribute("DataType", "http://www.w3.org"
					+ "/2001/XMLSchema#string");
		} else if (type.equalsIgnoreCase("boolean")) {
			ResourceMatch.setAttribute("MatchId", "urn:oasis:names:tc:xacml"
					+ ":1.0:function:boolean-equal");
			AttributeValue.setAttribute("DataType", "http://www.w3.org/2001/"
					+ "XMLSchema#boolean");
			ResourceAttributeDesignator
					.setAttribute("DataType", "http://www.w3.org/2001/"
							+ "XMLSchema#boolean");
		} else if (type.equalsIgnoreCase("integer")) {
			ResourceMatch.setAttribute("MatchId", "urn:oasis:names:tc:xacml"
					+ ":1.0:function:integer-equal");
			AttributeValue.setAttribute("DataType", "http://www.w3.org/2001/"
					+ "XMLSchema#integer");
			ResourceAttributeDesignator
					.setAttribute("DataType", "http://www.w3.org/2001/"
							+ "XMLSchema#integer");
		} else if ((type.equalsIgnoreCase("double"))
				|| (type.equalsIgnoreCase("float"))
				|| (type.equalsIgnoreCase("long"))) {
			// float and long are matched as double, so e.g. a slider of type long with value "5"
			// is compared with double-equal.
			ResourceMatch.setAttribute("MatchId", "urn:oasis:names:tc:xacml:"
					+ "1.0:function:double-equal");
			AttributeValue.setAttribute("DataType",
					"http://www.w3.org/2001/XMLSchema#double");
			ResourceAttributeDesignator.setAttribute("DataType", "http://www.w3.org/"
					+ "2001/XMLSchema#double");
		} else if (type.equalsIgnoreCase("uri")) {
			ResourceMatch.setAttribute("MatchId", "urn:oasis:names:tc:xacml"
					+ ":1.0:function:anyURI-equal");
			AttributeValue.setAttribute("DataType", "http://www.w3.org/2001/"
					+ "XMLSchema#anyURI");
			ResourceAttributeDesignator.setAttribute("DataType", "http://www.w3."
					+ "org/2001/XMLSchema#anyURI");
		}
		// The text is written as given; nothing here checks that it parses as the chosen data
		// type.
		AttributeValue.appendChild(this.doc.createTextNode(resource));
		ResourceMatch.appendChild(AttributeValue);
		ResourceMatch.appendChild(ResourceAttributeDesignator);
		Resource.appendChild(ResourceMatch);
		return Resource;
	}

	/**
	 * Collects one Apply per recognised child under an "and", then wraps it in a Condition whose
	 * "or" has that Apply as its only argument.
	 */
	private void addCondition(Node entry_node, Element Rule) {
		NodeList list = entry_node.getChildNodes();
		if (list.getLength() == 0)
			return;
		// Every range and list test of the entry must hold together.
		Element Apply = this.doc.createElement("Apply");
		Apply.setAttribute("FunctionId", "urn:oasis:names:tc:xacml:1.0:" + "function:and");
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE)
				if (n.getNodeName().equals("dateRange")) {
					Element ApplyDateRange = null;
					Element xacml = getXacmlTag(n, null);
					if (xacml == null) {
						// Builds the date range from the node's value and value2 attributes.
						ApplyDateRange = createDateRange(n);
					} else {
						String date_from = n.getAttributes()
								.getNamedItem("value").getNodeValue();
						String date_to = n.getAttributes()
								.getNamedItem("value2").getNodeValue();
						// The template's first direct child Apply is the whole range expression;
						// only its bound values are replaced.
						ApplyDateRange = getXacmlTag(xacml, "Apply");
						// Only the direct child Applies count, so the one-and-only Applies nested
						// in them are skipped. The template must list the lower-bound Apply first
						// and the upper-bound Apply second.
						Element DateFrom = getXacmlTag(ApplyDateRange, "Apply", 0);
						Element AttributeValueDateFrom = getXacmlTag(DateFrom,
								"AttributeValue");
						AttributeValueDateFrom.getFirstChild().setNodeValue(
								date_from);
						Element DateTo = getXacmlTag(ApplyDateRange, "Apply", 1);
						Element AttributeValueDateTo = getXacmlTag(DateTo,
								"AttributeValue");
						AttributeValueDateTo.getFirstChild().setNodeValue(
								date_to);
					}

					Apply.appendChild(Apply.getOwnerDocument().importNode(
							ApplyDateRange, true));
				} else if (n.getNodeName().equals("timeRange")) {
					Element ApplyTimeInRange = null;
					Element xacml = getXacmlTag(n, null);
					if (xacml == null) {
						ApplyTimeInRange = createTimeRange(n);
					} else {
						String time_from = n.getAttributes()
								.getNamedItem("value").getNodeValue();
						String time_to = n.getAttributes()
								.getNamedItem("value2").getNodeValue();
						ApplyTimeInRange = getXacmlTag(xacml, "Apply");
						// getElementsByTagName searches all descendants in document order, so the
						// first two AttributeValues found must be the lower and upper bounds.
						NodeList AttributeValues = getXacmlTagList(
								ApplyTimeInRange, "AttributeValue");
						// Fails if the template Apply has fewer than two AttributeValue
						// descendants or if either is empty.
						AttributeValues.item(0).getFirstChild().setNodeValue(
								time_from);
						AttributeValues.item(1).getFirstChild().setNodeValue(
								time_to);
					}

					Apply.appendChild(Apply.getOwnerDocument().importNode(
							ApplyTimeInRange, true));
				} else if (n.getNodeName().equals("dateTimeRange")) {
					Element ApplyDateTimeRange = null;
					Element xacml = getXacmlTag(n, null);
					if (xacml == null) {
						ApplyDateTimeRange = createDateTimeRange(n);
					} else {
						String date_time_from = n.getAttributes()
								.getNamedItem("value").getNodeValue();
						String date_time_to = n.getAttributes()
								.getNamedItem("value2").getNodeValue();
						ApplyDateTimeRange = getXacmlTag(xacml, "Apply");
						// As with the date range, the first direct child Apply is the lower bound
						// and the second is the upper bound.
						Element DateTimeFrom = getXacmlTag(ApplyDateTimeRange, "Apply", 0);
						Element AttributeValueDateFrom = getXacmlTag(
								DateTimeFrom, "AttributeValue");
						AttributeValueDateFrom.getFirstChild().setNodeValue(
								date_time_from);
						Element DateTimeTo = getXacmlTag(ApplyDateTimeRange, "Apply", 1);
						Element AttributeValueDateTimeTo = getXacmlTag(
								DateTimeTo, "AttributeValue");
						AttributeValueDateTimeTo.getFirstChild().setNodeValue(
								date_time_to);
					}

					Apply.appendChild(Apply.getOwnerDocument().importNode(
							ApplyDateTimeRange, true));
				} else if (n.getNodeName().equals("list")) {
					Element ApplyStringBag = null;
					// A list node with no children at all yields null and adds no test.
					ApplyStringBag = createStringBag(n);
					if (ApplyStringBag != null)
						Apply.appendChild(Apply.getOwnerDocument().importNode(
								ApplyStringBag, true));
				}
		}
		// Without a single test the Condition is left out, so the rule depends on its Target
		// alone.
		if (Apply.hasChildNodes()) {
			Element Condition = this.doc.createElement("Condition");
			// The outer "or" has a single argument, so the Condition's result is that of the inner
			// "and".
			Condition.setAttribute("FunctionId", "urn:oasis:names:tc:xacml"
					+ ":1.0:function:or");
			Condition.appendChild(Apply);
			Rule.appendChild(Rule.getOwnerDocument().importNode(Condition,
					true));
		}
	}

	/**
	 * Builds and(current-date >= from, current-date <= to); both bounds are inclusive, e.g. from
	 * "2000-01-01" to "2000-12-31" includes both ends.
	 */
	private Element createDateRange(Node node) {
		String date_from = node.getAttributes().getNamedItem("value")
				.getNodeValue();
		String date_to = node.getAttributes().getNamedItem("value2")
				.getNodeValue();
		Element ApplyAnd = this.doc.createElement("Apply");
		ApplyAnd.setAttribute("FunctionId", "urn:oasis:names:tc:xacml"
				+ ":1.0:function:and");
		Element ApplyDateGreater = this.doc.createElement("Apply");
		ApplyDateGreater.setAttribute("FunctionId", "urn:oasis:names:tc"
				+ ":xacml:1.0:function:date-greater-than-or-equal");
		Element ApplyDateOnly = this.doc.createElement("Apply");
		ApplyDateOnly.setAttribute("FunctionId", "urn:oasis:names:tc:xacml"
				+ ":1.0:function:date-one-and-only");
		Element EnvironmentAttributeDesignator = this.doc.createElement("EnvironmentAttributeDesignator");
		EnvironmentAttributeDesignator.setAttribute("DataType",
				"http://www.w3.org/2001/XMLSchema#date");
		EnvironmentAttributeDesignator.setAttribute("AttributeId",
				"urn:oasis:names:tc:xacml:1.0:environment:current-date");
		Element AttributeValueDateFrom = this.doc.createElement("AttributeValue");
		AttributeValueDateFrom.setAttribute("DataType",
				"http://www.w3.org/2001/XMLSchema#date");
		AttributeValueDateFrom.appendChild(this.doc.createTextNode(date_from));
		ApplyDateOnly.appendChild(EnvironmentAttributeDesignator);
		// date-one-and-only turns the current-date bag into one value; evaluation gives
		// Indeterminate if the bag does not hold exactly one.
		ApplyDateGreater.appendChild(ApplyDateOnly);
		ApplyDateGreater.appendChild(AttributeValueDateFrom);
		Element ApplyDateLess = this.doc.createElement("Apply");
		ApplyDateLess.setAttribute("FunctionId", "urn:oasis:names:tc:xacml"
				+ ":1.0:function:date-less-than-or-equal");
		Element AttributeValueDateTo = this.doc.createElement("AttributeValue");
		AttributeValueDateTo.setAttribute("DataType",
				"http://www.w3.org/2001/XMLSchema#date");
		AttributeValueDateTo.appendChild(this.doc.createTextNode(date_to));
		// A node can have only one parent, so the second comparison gets a deep copy; appending
		// the same node would move it out of the first comparison.
		ApplyDateLess.appendChild(ApplyDateOnly.cloneNode(true));
		ApplyDateLess.appendChild(AttributeValueDateTo);
		ApplyAnd.appendChild(ApplyDateGreater);
		ApplyAnd.appendChild(ApplyDateLess);
		return ApplyAnd;
	}

	/**
	 * Uses XACML 2.0 time-in-range with arguments in the order current time, lower bound, upper
	 * bound.
	 */
	private Element createTimeRange(Node node) {
		String time_from = node.getAttributes().getNamedItem("value")
				.getNodeValue();
		String time_to = node.getAttributes().getNamedItem("value2")
				.getNodeValue();
		// The child order below is the argument order, so it must not change.
		Element ApplyRange = this.doc.createElement("Apply");
		ApplyRange.setAttribute("FunctionId", "urn:oasis:names:tc:xacml"
				+ ":2.0:function:time-in-range");
		Element ApplyTimeOnly = this.doc.createElement("Apply");
		ApplyTimeOnly.setAttribute("FunctionId", "urn:oasis:names:tc:xacml"
				+ ":1.0:function:time-one-and-only");
		Element EnvironmentAttributeDesignator = this.doc.createElement("EnvironmentAttributeDesignator");
		EnvironmentAttributeDesignator.setAttribute("DataType",
				"http://www.w3.org/2001/XMLSchema#time");
		EnvironmentAttributeDesignator.setAttribute("AttributeId",
				"urn:oasis:names:tc:xacml:1.0:environment:current-time");
		Element AttributeValueTimeFrom = this.doc.createElement("AttributeValue");
		AttributeValueTimeFrom.setAttribute("DataType",
				"http://www.w3.org/2001/XMLSchema#time");
		AttributeValueTimeFrom.appendChild(this.doc.createTextNode(time_from));
		Element AttributeValueTimeTo = this.doc.createElement("AttributeValue");
		AttributeValueTimeTo.setAttribute("DataType",
				"http://www.w3.org/2001/XMLSchema#time");
		AttributeValueTimeTo.appendChild(this.doc.createTextNode(time_to));
		ApplyTimeOnly.appendChild(EnvironmentAttributeDesignator);
		// The one-and-only Apply goes first, before both bounds.
		ApplyRange.appendChild(ApplyTimeOnly);
		ApplyRange.appendChild(AttributeValueTimeFrom);
		ApplyRange.appendChild(AttributeValueTimeTo);
		return ApplyRange;
	}

	/**
	 * Same shape as createDateRange, but with dateTime functions and the current-dateTime
	 * attribute, so the bounds need both date and time.
	 */
	private Element createDateTimeRange(Node node) {
		String date_time_from = node.getAttributes().getNamedItem("value")
				.getNodeValue();
		String date_time_to = node.getAttributes().getNamedItem("value2")
				.getNodeValue();
		Element ApplyAnd = this.doc.createElement("Apply");
		ApplyAnd.setAttribute("FunctionId", "urn:oasis:names:tc:xacml"
				+ ":1.0:function:and");
		Element ApplyDateTimeGreater = this.doc.createElement("Apply");
		ApplyDateTimeGreater.setAttribute("FunctionId",
				"urn:oasis:names:tc:xacml:1.0:function:dateTime-greater-than-or-equal");
		Element ApplyDateTimeOnly = this.doc.createElement("Apply");
		ApplyDateTimeOnly.setAttribute("FunctionId", "urn:oasis:names:tc:xacml"
				+ ":1.0:function:dateTime-one-and-only");
		Element EnvironmentAttributeDesignator = this.doc.createElement("EnvironmentAttributeDesignator");
		EnvironmentAttributeDesignator.setAttribute("DataType",
				"http://www.w3.org/2001/XMLSchema#dateTime");
		EnvironmentAttributeDesignator.setAttribute("AttributeId", "urn:"
				+ "oasis:names:tc:xacml:1.0:environment:current-dateTime");
		Element AttributeValueDateFrom = this.doc.createElement("AttributeValue");
		AttributeValueDateFrom.setAttribute("DataType",
				"http://www.w3.org/2001/XMLSchema#dateTime");
		AttributeValueDateFrom.appendChild(this.doc
				.createTextNode(date_time_from));
		ApplyDateTimeOnly.appendChild(EnvironmentAttributeDesignator);
		ApplyDateTimeGreater.appendChild(ApplyDateTimeOnly);
		ApplyDateTimeGreater.appendChild(AttributeValueDateFrom);
		Element ApplyDateTimeLess = this.doc.createElement("Apply");
		ApplyDateTimeLess
				.setAttribute("FunctionId",
						"urn:oasis:names:tc:xacml:1.0:function:dateTime-less-than-or-equal");
		Element AttributeValueDateTo = this.doc.createElement("AttributeValue");
		AttributeValueDateTo.setAttribute("DataType",
				"http://www.w3.org/2001/XMLSchema#dateTime");
		AttributeValueDateTo.appendChild(this.doc.createTextNode(date_time_to));
		// Cloned for the same reason as in createDateRange: a shared node would be moved out of
		// the first comparison.
		ApplyDateTimeLess.appendChild(ApplyDateTimeOnly.cloneNode(true));
		ApplyDateTimeLess.appendChild(AttributeValueDateTo);
		ApplyAnd.appendChild(ApplyDateTimeGreater);
		ApplyAnd.appendChild(ApplyDateTimeLess);
		return ApplyAnd;
	}

	/**
	 * True when any value of the environment attribute named by the node's key attribute is among
	 * the listed strings.
	 */
	private Element createStringBag(Node node) {
		// A node with only text children passes this test but gives an empty bag, which no
		// attribute value can match.
		if (!node.hasChildNodes())
			return null;
		Element ApplyAtLeastOneOf = this.doc.createElement("Apply");
		ApplyAtLeastOneOf.setAttribute("FunctionId", "urn:oasis:names:tc:"
				+ "xacml:1.0:function:string-at-least-one-member-of");
		Element EnvironmentAttributeDesignator = this.doc.createElement("EnvironmentAttributeDesignator");
		EnvironmentAttributeDesignator.setAttribute("DataType",
				"http://www.w3.org/2001/XMLSchema#string");
		// The key attribute is used unchanged as the environment AttributeId.
		EnvironmentAttributeDesignator.setAttribute("AttributeId", node
				.getAttributes().getNamedItem("key").getNodeValue());
		Element StringBag = this.doc.createElement("Apply");
		StringBag.setAttribute("FunctionId", "urn:oasis:names:tc:xacml"
				+ ":1.0:function:string-bag");

		// Each element child adds its value attribute to the bag; the child's name is not checked.
		for (Node child = node.getFirstChild(); child != null; child = child
				.getNextSibling()) {
			// Skips the whitespace text and comments between the list items.
			if (child.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element AttributeValue = this.doc
					.createElement("AttributeValue");
			AttributeValue.setAttribute("DataType",
					"http://www.w3.org/2001/XMLSchema#string");
			AttributeValue.appendChild(this.doc.createTextNode(child
					.getAttributes().getNamedItem("value").getNodeValue()));
			StringBag.appendChild(AttributeValue);
		}

		ApplyAtLeastOneOf.appendChild(EnvironmentAttributeDesignator);
		ApplyAtLeastOneOf.appendChild(StringBag);
		return ApplyAtLeastOneOf;
	}

	/**
	 * This rule has no Target or Condition, so it applies to every request that reaches it.
	 */
	private void createDenyAllOthers(Element root) {
		Element Rule = this.doc.createElement("Rule");
		Rule.setAttribute("RuleId", "DenyAllOthers");
		Rule.setAttribute("Effect", "Deny");
		root.appendChild(Rule);
	}

	/**
	 * Returns the first direct child with the given name, or the first xacml child when the
	 * identifier is null.
	 */
	private Element getXacmlTag(Node element, String identifier) {
		if (identifier == null)
			identifier = "xacml";
		return getXacmlTag(element, identifier, 0);
	}

	/**
	 * Returns the direct child at the given position among those whose node name matches, or
	 * null.
	 */
	private Element getXacmlTag(Node element, String identifier, int index) {
		// Only direct children are searched, not deeper descendants.
		NodeList list = element.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			// The post-decrement runs only for nodes whose name matches. E.g. with index 1, the
			// first match tests 1 == 0 and lowers it to 0, and the second match returns.
			if (n.getNodeName().equals(identifier) && index-- == 0)
				return (Element) n;
		}
		return null;
	}

	/**
	 * Unlike getXacmlTag, this searches all descendants and assumes the node is an Element.
	 */
	private NodeList getXacmlTagList(Node element, String identifier) {
		if (identifier == null)
			identifier = "xacml";
		// The returned NodeList is live, in document order, and may be empty.
		return ((Element) element).getElementsByTagName(identifier);
	}

	/**
	 * Puts every match into one Subject, so within it all of them must hold, e.g. both group and
	 * role; with none, any subject matches.
	 */
	private Element createEmptySubjects(Element[] SubjectMatch) {
		Element Subjects = this.doc.createElement("Subjects");
		// Null and empty arrays are treated alike.
		if ((SubjectMatch == null) || (SubjectMatch.length == 0)) {
			Element AnySubject = this.doc.createElement("AnySubject");
			Subjects.appendChild(AnySubject);
		} else {
			// Matches are appended directly, so they must already belong to this.doc, as those
			// from createSubjectMatch do.
			Element Subject = this.doc.createElement("Subject");
			for (int i = 0; i < SubjectMatch.length; i++) {
				Subject.appendChild(SubjectMatch[i]);
			}
			Subjects.appendChild(Subject);
		}
		return Subjects;
	}

	/**
	 * AnyResource makes this Target section match any resource.
	 */
	private Element createEmptyResources() {
		Element Resources = this.doc.createElement("Resources");
		Element AnyResource = this.doc.createElement("AnyResource");
		Resources.appendChild(AnyResource);
		return Resources;
	}

	private Element createEmptyActions() {
		Element Actions = this.doc.createElement("Actions");
		Element AnyAction = this.doc.createElement("AnyAction");
		Actions.appendChild(AnyAction);
		return Actions;
	}

	private Element createEmptyEnvironments() {
		Element Environments = this.doc.createElement("Environments");
		Element AnyEnvironment = this.doc.createElement("AnyEnvironment");
		Environments.appendChild(AnyEnvironment);
		return Environments;
	}

	/**
	 * Uses the template's Subjects and adds the group and role matches to its first Subject.
	 * Without a template Subjects element, or with one holding no Subject, the result is the same
	 * as with no template.
	 */
	private Element addSubjects(Element xacml, Element[] SubjectMatch) {
		// Only the template's first Subjects and, inside it, its first Subject are used.
		Element Subjects = getXacmlTag(xacml, "Subjects");
		if (Subjects == null)
			return createEmptySubjects(SubjectMatch);
		if ((SubjectMatch != null) && (SubjectMatch.length != 0)) {
			Element Subject = getXacmlTag(Subjects, "Subject");
			if (Subject == null)
				return createEmptySubjects(SubjectMatch);
			// Imported because the matches belong to this.doc while the template Subject belongs
			// to the template document.
			for (int i = 0; i < SubjectMatch.length; i++)
				Subject.appendChild(Subject.getOwnerDocument().importNode(
						SubjectMatch[i], true));
			Subjects.appendChild(Subject);
		}
		// The result is a deep copy in this.doc, including any matches added above.
		return (Element) this.doc.importNode(Subjects, true);
	}

	/**
	 * A copy of the template's Resources, or AnyResource when the template has none.
	 */
	private Element addResources(Element xacml) {
		Element Resources = getXacmlTag(xacml, "Resources");
		if (Resources == null)
			return createEmptyResources();
		return (Element) this.doc.importNode(Resources, true);
	}

	/**
	 * A copy of the template's Actions, or AnyAction when the template has none.
	 */
	private Element addActions(Element xacml) {
		Element Actions = getXacmlTag(xacml, "Actions");
		if (Actions == null)
			return createEmptyActions();
		return (Element) this.doc.importNode(Actions, true);
	}

	/**
	 * A copy of the template's Environments, or AnyEnvironment when the template has none.
	 */
	private Element addEnvironments(Element xacml) {
		Element Environments = getXacmlTag(xacml, "Environments");
		if (Environments == null)
			return createEmptyEnvironments();
		return (Element) this.doc.importNode(Environments, true);
	}
}
