// Stand-in for a Salesforce organization (its objects and records) behind the SOAP partner API stand-in
// SalesforceServer: written from the calls the cloud connectivity plug-in makes, not from Salesforce's code.
package localservers.salesforce;

import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.DescribeGlobalSObjectResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Error;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.FieldType;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.SoapType;
import com.sforce.soap.partner.StatusCode;
import com.sforce.soap.partner.fault.ExceptionCode;
import com.sforce.soap.partner.fault.InvalidFieldFault;
import com.sforce.soap.partner.fault.InvalidSObjectFault;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.bind.XmlObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The objects Account and Contact with a few fields each and their records, kept in memory. Records are created,
 * updated and deleted like the partner API does it (all-or-none or record by record) and described with the partner
 * API's own result classes. Values are kept typed: String, Integer, Double, Boolean, LocalDate and Instant.
 */
final class SalesforceOrg {

	static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
			.withZone(ZoneOffset.UTC);

	/** A field of an object. */
	static final class FieldDef {
		final String name;
		final FieldType type;
		final boolean createable;
		final boolean required;

		FieldDef(String name, FieldType type, boolean createable, boolean required) {
			this.name = name;
			this.type = type;
			this.createable = createable;
			this.required = required;
		}

		boolean isText() {
			return type == FieldType.id || type == FieldType.string || type == FieldType.picklist
					|| type == FieldType.email || type == FieldType.reference;
		}

		/** @return the value as text, the way the partner API sends it in query results */
		String format(Object value) {
			if (value instanceof Instant) {
				return DATETIME.format((Instant) value);
			}
			return value == null ? null : value.toString();
		}
	}

	/** A child relationship: the records of the child object whose reference field holds the parent record's id. */
	static final class ChildRelationship {
		final String name;
		final ObjectDef child;
		final FieldDef field;

		ChildRelationship(String name, ObjectDef child, FieldDef field) {
			this.name = name;
			this.child = child;
			this.field = field;
		}
	}

	/** An object with its fields, child relationships and records. */
	static final class ObjectDef {
		final String name;
		final String keyPrefix;
		final Map<String, FieldDef> fields = new LinkedHashMap<>();
		final Map<String, ChildRelationship> children = new LinkedHashMap<>();
		final Map<String, Map<String, Object>> records = new LinkedHashMap<>();

		ObjectDef(String name, String keyPrefix) {
			this.name = name;
			this.keyPrefix = keyPrefix;
			field("Id", FieldType.id, false, false);
		}

		ObjectDef field(String fieldName, FieldType type, boolean createable, boolean required) {
			fields.put(fieldName.toLowerCase(Locale.ROOT), new FieldDef(fieldName, type, createable, required));
			return this;
		}

		ObjectDef child(String relationshipName, ObjectDef child, String fieldName) {
			children.put(relationshipName.toLowerCase(Locale.ROOT),
					new ChildRelationship(relationshipName, child, child.getField(fieldName)));
			return this;
		}

		/** @return the field with this name in any case, or {@code null} */
		FieldDef getField(String fieldName) {
			return fields.get(fieldName.toLowerCase(Locale.ROOT));
		}
	}

	private final Map<String, ObjectDef> objects = new LinkedHashMap<>();
	private long idCounter;

	SalesforceOrg() {
		// Account and Contact here have only these fields. Salesforce's objects have many more,
		// such as OwnerId and LastModifiedDate.
		add(new ObjectDef("Account", "001").field("Name", FieldType.string, true, true)
				.field("Industry", FieldType.picklist, true, false).field("AnnualRevenue", FieldType.currency, true, false)
				.field("NumberOfEmployees", FieldType._int, true, false)
				.field("CreatedDate", FieldType.datetime, false, false));
		add(new ObjectDef("Contact", "003").field("FirstName", FieldType.string, true, false)
				.field("LastName", FieldType.string, true, true).field("Email", FieldType.email, true, false)
				.field("AccountId", FieldType.reference, true, false).field("Birthdate", FieldType.date, true, false)
				.field("DoNotCall", FieldType._boolean, true, false)
				.field("CreatedDate", FieldType.datetime, false, false));
		getObject("Account").child("Contacts", getObject("Contact"), "AccountId");
		String acme = insert("Account", Map.of("Name", "Acme", "Industry", "Manufacturing", "AnnualRevenue", 1500000.0,
				"NumberOfEmployees", 120));
		String globex = insert("Account", Map.of("Name", "Globex", "Industry", "Technology", "AnnualRevenue", 250000.5,
				"NumberOfEmployees", 15));
		insert("Contact", Map.of("FirstName", "Ada", "LastName", "Lovelace", "Email", "ada@example.com", "AccountId", acme,
				"Birthdate", LocalDate.of(1815, 12, 10)));
		insert("Contact", Map.of("FirstName", "Grace", "LastName", "Hopper", "AccountId", globex, "DoNotCall", true));
		insert("Contact", Map.of("FirstName", "Alan", "LastName", "Turing"));
	}

	private void add(ObjectDef object) {
		objects.put(object.name.toLowerCase(Locale.ROOT), object);
	}

	private String insert(String objectName, Map<String, Object> values) {
		ObjectDef object = getObject(objectName);
		Map<String, Object> record = new LinkedHashMap<>();
		object.fields.values().forEach(f -> record.put(f.name, f.type == FieldType._boolean ? Boolean.FALSE : null));
		record.putAll(values);
		return store(object, record);
	}

	/** Gives a new record its id and creation time and stores it. */
	private String store(ObjectDef object, Map<String, Object> record) {
		String id = String.format("%s%012dAAA", object.keyPrefix, ++idCounter);
		record.put("Id", id);
		record.put("CreatedDate", Instant.now());
		object.records.put(id, record);
		return id;
	}

	/** @return the object with this name in any case, or {@code null} */
	synchronized ObjectDef getObject(String name) {
		return objects.get(name.toLowerCase(Locale.ROOT));
	}

	private ObjectDef requireObject(String name) throws InvalidSObjectFault {
		ObjectDef object = name == null ? null : getObject(name);
		if (object == null) {
			InvalidSObjectFault fault = new InvalidSObjectFault();
			fault.setExceptionCode(ExceptionCode.INVALID_TYPE);
			fault.setExceptionMessage("sObject type '" + name + "' is not supported.");
			throw fault;
		}
		return object;
	}

	/** @return the record with this id, looked up in all objects, or {@code null} */
	private Map<String, Object> findRecord(String id) {
		for (ObjectDef object : objects.values()) {
			if (id != null && object.records.containsKey(id)) {
				return object.records.get(id);
			}
		}
		return null;
	}

	synchronized DescribeGlobalSObjectResult[] describeGlobal() {
		List<DescribeGlobalSObjectResult> result = new ArrayList<>();
		for (ObjectDef object : objects.values()) {
			DescribeGlobalSObjectResult describe = new DescribeGlobalSObjectResult();
			describe.setName(object.name);
			describe.setLabel(object.name);
			describe.setLabelPlural(object.name + "s");
			describe.setKeyPrefix(object.keyPrefix);
			describe.setCreateable(true);
			describe.setUpdateable(true);
			describe.setDeletable(true);
			describe.setQueryable(true);
			result.add(describe);
		}
		return result.toArray(new DescribeGlobalSObjectResult[0]);
	}

	synchronized DescribeSObjectResult describe(String name) throws InvalidSObjectFault {
		ObjectDef object = requireObject(name);
		DescribeSObjectResult result = new DescribeSObjectResult();
		result.setName(object.name);
		result.setLabel(object.name);
		result.setKeyPrefix(object.keyPrefix);
		result.setCreateable(true);
		result.setQueryable(true);
		List<Field> fields = new ArrayList<>();
		for (FieldDef def : object.fields.values()) {
			Field field = new Field();
			field.setName(def.name);
			// Labels here repeat the API name. Salesforce gives display labels, such as Account
			// Name for Account's Name field.
			field.setLabel(def.name);
			field.setType(def.type);
			field.setSoapType(soapType(def.type));
			field.setCreateable(def.createable);
			field.setUpdateable(def.createable);
			field.setNillable(!def.required && def.type != FieldType._boolean && def.type != FieldType.id);
			field.setFilterable(true);
			field.setSortable(true);
			fields.add(field);
		}
		result.setFields(fields.toArray(new Field[0]));
		return result;
	}

	private static SoapType soapType(FieldType type) {
		switch (type) {
			case id:
			case reference:
				return SoapType.ID;
			case _int:
				return SoapType._int;
			case _double:
			case currency:
				return SoapType._double;
			case _boolean:
				return SoapType._boolean;
			case date:
				return SoapType.date;
			case datetime:
				return SoapType.dateTime;
			default:
				return SoapType.string;
		}
	}

	synchronized SaveResult[] create(SObject[] sObjects, boolean allOrNone) throws ConnectionException {
		return save(sObjects, allOrNone, true);
	}

	synchronized SaveResult[] update(SObject[] sObjects, boolean allOrNone) throws ConnectionException {
		return save(sObjects, allOrNone, false);
	}

	/**
	 * Creates or updates the records: each record gets its new values or its errors; with all-or-none any error
	 * keeps every record unchanged.
	 */
	private SaveResult[] save(SObject[] sObjects, boolean allOrNone, boolean create) throws ConnectionException {
		// Salesforce takes at most 200 records in one create or update call, but this stub takes
		// any number.
		SaveResult[] results = new SaveResult[sObjects.length];
		List<Map<String, Object>> newRecords = new ArrayList<>();
		boolean failed = false;
		for (int i = 0; i < sObjects.length; i++) {
			ObjectDef object = requireObject(sObjects[i].getType());
			Map<String, Object> record = new LinkedHashMap<>();
			Error error = create ? null : checkId(sObjects[i].getId(), object);
			if (error == null) {
				if (create) {
					object.fields.values().forEach(f -> record.put(f.name, f.type == FieldType._boolean ? false : null));
				} else {
					record.putAll(object.records.get(sObjects[i].getId()));
				}
				error = readValues(sObjects[i], object, record, create);
			}
			results[i] = new SaveResult();
			if (error == null) {
				results[i].setSuccess(true);
				results[i].setId((String) record.get("Id"));
			} else {
				results[i].setErrors(new Error[] { error });
				failed = true;
			}
			newRecords.add(record);
		}
		for (int i = 0; i < sObjects.length; i++) {
			if (failed && allOrNone) {
				if (results[i].isSuccess()) {
					results[i].setSuccess(false);
					results[i].setErrors(new Error[] { error(StatusCode.ALL_OR_NONE_OPERATION_ROLLED_BACK,
							"Record rolled back because not all records were valid and the request was using AllOrNone header") });
				}
				results[i].setId(null);
			} else if (results[i].isSuccess()) {
				ObjectDef object = getObject(sObjects[i].getType());
				if (create) {
					results[i].setId(store(object, newRecords.get(i)));
				} else {
					object.records.put(results[i].getId(), newRecords.get(i));
				}
			}
		}
		return results;
	}

	private Error checkId(String id, ObjectDef object) {
		if (id == null) {
			return error(StatusCode.MISSING_ARGUMENT, "Id not specified in an update call");
		}
		// Only the exact stored 18-character id matches here. Salesforce also takes the
		// 15-character form of an id.
		if (!object.records.containsKey(id)) {
			return error(StatusCode.INVALID_CROSS_REFERENCE_KEY, "invalid cross reference id");
		}
		return null;
	}

	/**
	 * Reads the field values of a record sent by the client into the record.
	 *
	 * @return the error of the record, or {@code null}
	 */
	private Error readValues(SObject sObject, ObjectDef object, Map<String, Object> record, boolean create)
			throws InvalidFieldFault {
		for (String toNull : sObject.getFieldsToNull()) {
			FieldDef field = requireField(object, toNull);
			if (field.required || !field.createable) {
				return error(StatusCode.INVALID_FIELD_FOR_INSERT_UPDATE, "Unable to set the field " + field.name + " to null", field.name);
			}
			record.put(field.name, null);
		}
		for (Iterator<XmlObject> it = sObject.getChildren(); it.hasNext();) {
			XmlObject child = it.next();
			String name = child.getName().getLocalPart();
			// In a create call, an Id sent by the client is skipped here without error, whereas
			// Salesforce fails that record because an Id cannot be given on insert.
			if ("type".equals(name) || "fieldsToNull".equals(name) || "Id".equals(name)) {
				continue;
			}
			FieldDef field = requireField(object, name);
			if (!field.createable) {
				return error(StatusCode.INVALID_FIELD_FOR_INSERT_UPDATE,
						"Unable to create/update fields: " + field.name + ". Please check the security settings of this field.",
						field.name);
			}
			Object value;
			try {
				value = toFieldValue(field, child.getValue());
			} catch (RuntimeException e) {
				return error(StatusCode.INVALID_TYPE_ON_FIELD_IN_RECORD,
						field.name + ": value not of required type: " + child.getValue(), field.name);
			}
			// Any record of any object is accepted here as the target of a reference. Salesforce
			// takes only records of the objects the field refers to, so an AccountId holding a
			// Contact id fails there.
			if (field.type == FieldType.reference && value != null && findRecord((String) value) == null) {
				return error(StatusCode.INVALID_CROSS_REFERENCE_KEY, "invalid cross reference id", field.name);
			}
			record.put(field.name, value);
		}
		for (FieldDef field : object.fields.values()) {
			if (field.required && record.get(field.name) == null) {
				return error(StatusCode.REQUIRED_FIELD_MISSING, "Required fields are missing: [" + field.name + "]",
						field.name);
			}
		}
		return null;
	}

	private static FieldDef requireField(ObjectDef object, String name) throws InvalidFieldFault {
		FieldDef field = object.getField(name);
		if (field == null) {
			InvalidFieldFault fault = new InvalidFieldFault();
			fault.setExceptionCode(ExceptionCode.INVALID_FIELD);
			fault.setExceptionMessage("No such column '" + name + "' on sobject of type " + object.name);
			throw fault;
		}
		return field;
	}

	/** Converts a value the client sent (typed by its xsi:type or as text) to the field's type. */
	static Object toFieldValue(FieldDef field, Object value) {
		if (value == null) {
			return null;
		}
		String text = value instanceof Calendar ? null : value.toString();
		switch (field.type) {
			case _int:
				return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
			case _double:
			case currency:
				return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(text);
			case _boolean:
				if (!"true".equalsIgnoreCase(text) && !"false".equalsIgnoreCase(text)) {
					throw new IllegalArgumentException(text);
				}
				return Boolean.valueOf(text);
			case date:
				return value instanceof Calendar ? ((Calendar) value).toInstant().atZone(ZoneOffset.UTC).toLocalDate()
						: LocalDate.parse(text.substring(0, 10));
			case datetime:
				return value instanceof Calendar ? ((Calendar) value).toInstant() : Instant.parse(text);
			default:
				if (text == null) {
					throw new IllegalArgumentException("a date for a text field");
				}
				return text;
		}
	}

	synchronized DeleteResult[] delete(String[] ids, boolean allOrNone) {
		// Unlike Salesforce, which takes at most 200 ids per call, this stub takes any number.
		DeleteResult[] results = new DeleteResult[ids.length];
		boolean failed = false;
		for (int i = 0; i < ids.length; i++) {
			results[i] = new DeleteResult();
			results[i].setId(ids[i]);
			if (findRecord(ids[i]) == null) {
				results[i].setErrors(new Error[] { error(StatusCode.ENTITY_IS_DELETED, "entity is deleted") });
				failed = true;
			} else {
				results[i].setSuccess(true);
			}
		}
		for (DeleteResult result : results) {
			if (failed && allOrNone) {
				if (result.isSuccess()) {
					result.setSuccess(false);
					result.setErrors(new Error[] { error(StatusCode.ALL_OR_NONE_OPERATION_ROLLED_BACK,
							"Record rolled back because not all records were valid and the request was using AllOrNone header") });
				}
			} else if (result.isSuccess()) {
				// The record is removed outright here, and Contacts of a deleted Account stay
				// behind. Salesforce moves deleted records to the Recycle Bin and also deletes an
				// Account's Contacts.
				objects.values().forEach(o -> o.records.remove(result.getId()));
			}
		}
		return results;
	}

	private static Error error(StatusCode code, String message, String... fields) {
		Error error = new Error();
		error.setStatusCode(code);
		error.setMessage(message);
		error.setFields(fields);
		return error;
	}
}
