-- STAND-IN seed for the Oracle E-Business Suite database (read by EbsStandInDriver through H2's
-- RUNSCRIPT, Oracle mode): the EBS tables and views that the project's SQL reads, with a few
-- sample rows each. Not EBS's own definitions: only the columns the project uses.

-- Users; standin_password is for the web stand-in only (EBS keeps no such column).
CREATE TABLE fnd_user (user_id NUMBER PRIMARY KEY, user_name VARCHAR2(100), standin_password VARCHAR2(100),
  end_date DATE);
INSERT INTO fnd_user VALUES (0, 'SYSADMIN', 'sysadmin1', NULL);
INSERT INTO fnd_user VALUES (1001, 'OPERATIONS', 'welcome1', NULL);

CREATE TABLE fnd_languages (language_code VARCHAR2(4), nls_language VARCHAR2(30), installed_flag VARCHAR2(1));
INSERT INTO fnd_languages VALUES ('US', 'AMERICAN', 'B');
INSERT INTO fnd_languages VALUES ('D', 'GERMAN', 'I');
INSERT INTO fnd_languages VALUES ('F', 'FRENCH', 'I');

-- Responsibilities, their menus and functions.
CREATE TABLE fnd_responsibility_vl (responsibility_id NUMBER, application_id NUMBER,
  responsibility_name VARCHAR2(100), menu_id NUMBER, end_date DATE);
INSERT INTO fnd_responsibility_vl VALUES (20634, 401, 'Inventory', 67850, NULL);
INSERT INTO fnd_responsibility_vl VALUES (20707, 201, 'Purchasing Super User', 67900, NULL);
INSERT INTO fnd_responsibility_vl VALUES (20420, 1, 'System Administrator', 67351, NULL);

CREATE TABLE fnd_user_resp_groups (user_id NUMBER, responsibility_id NUMBER, responsibility_application_id NUMBER,
  end_date DATE);
INSERT INTO fnd_user_resp_groups VALUES (1001, 20634, 401, NULL);
INSERT INTO fnd_user_resp_groups VALUES (1001, 20707, 201, NULL);
INSERT INTO fnd_user_resp_groups VALUES (0, 20420, 1, NULL);

CREATE TABLE fnd_menu_entries (menu_id NUMBER, entry_sequence NUMBER, function_id NUMBER, prompt VARCHAR2(100));
INSERT INTO fnd_menu_entries VALUES (67850, 10, 1500, 'Master Items');
INSERT INTO fnd_menu_entries VALUES (67850, 20, 1501, 'Organization Setup');
INSERT INTO fnd_menu_entries VALUES (67900, 10, 1600, 'Suppliers');
INSERT INTO fnd_menu_entries VALUES (67351, 10, 1700, 'Define Users');

CREATE TABLE fnd_form_functions (function_id NUMBER PRIMARY KEY, function_name VARCHAR2(100),
  user_function_name VARCHAR2(100), type VARCHAR2(30), web_html_call VARCHAR2(240));
INSERT INTO fnd_form_functions VALUES (1500, 'INV_ITEM_FORM', 'Master Items', 'FORM', NULL);
INSERT INTO fnd_form_functions VALUES (1501, 'INV_ORG_PAGE', 'Organization Setup', 'JSP',
  'OA.jsp?page=/oracle/apps/inv/setup/OrganizationPG');
INSERT INTO fnd_form_functions VALUES (1600, 'POS_SUPPLIER_PAGE', 'Suppliers', 'JSP',
  'OA.jsp?page=/oracle/apps/pos/supplier/SupplierPG');
INSERT INTO fnd_form_functions VALUES (1700, 'FND_FNDSCAUS', 'Define Users', 'FORM', NULL);

-- Profiles: level 10001 site (level_value 0), 10004 user (level_value = user_id).
CREATE TABLE fnd_profile_options (profile_option_id NUMBER, application_id NUMBER, profile_option_name VARCHAR2(80));
INSERT INTO fnd_profile_options VALUES (3001, 178, 'ICX_DATE_FORMAT_MASK');
INSERT INTO fnd_profile_options VALUES (3002, 178, 'ICX_LANGUAGE');

CREATE TABLE fnd_profile_option_values (application_id NUMBER, profile_option_id NUMBER, level_id NUMBER,
  level_value NUMBER, profile_option_value VARCHAR2(240));
INSERT INTO fnd_profile_option_values VALUES (178, 3001, 10001, 0, 'DD-MON-RRRR');
INSERT INTO fnd_profile_option_values VALUES (178, 3002, 10001, 0, 'AMERICAN');

-- Organizations. Every INV organization has an org_access row: Inventory reaches M1 and M2,
-- Purchasing Super User reaches V1. VC and VS are not inventory organizations.
CREATE TABLE hr_all_organization_units (organization_id NUMBER PRIMARY KEY, business_group_id NUMBER,
  name VARCHAR2(240), date_to DATE);
INSERT INTO hr_all_organization_units VALUES (202, 202, 'Vision Corporation', NULL);
INSERT INTO hr_all_organization_units VALUES (204, 202, 'Vision Operations', NULL);
INSERT INTO hr_all_organization_units VALUES (207, 202, 'Seattle Manufacturing', NULL);
INSERT INTO hr_all_organization_units VALUES (209, 202, 'Boston Manufacturing', NULL);
INSERT INTO hr_all_organization_units VALUES (458, 202, 'Vision Services', NULL);

CREATE TABLE mtl_parameters (organization_id NUMBER PRIMARY KEY, organization_code VARCHAR2(3));
INSERT INTO mtl_parameters VALUES (202, 'VC');
INSERT INTO mtl_parameters VALUES (204, 'V1');
INSERT INTO mtl_parameters VALUES (207, 'M1');
INSERT INTO mtl_parameters VALUES (209, 'M2');
INSERT INTO mtl_parameters VALUES (458, 'VS');

CREATE TABLE hr_organization_information (organization_id NUMBER, org_information_context VARCHAR2(40),
  org_information1 VARCHAR2(150), org_information2 VARCHAR2(150));
INSERT INTO hr_organization_information VALUES (202, 'CLASS', 'HR_BG', 'Y');
INSERT INTO hr_organization_information VALUES (204, 'CLASS', 'INV', 'Y');
INSERT INTO hr_organization_information VALUES (207, 'CLASS', 'INV', 'Y');
INSERT INTO hr_organization_information VALUES (209, 'CLASS', 'INV', 'Y');
INSERT INTO hr_organization_information VALUES (458, 'CLASS', 'HR_OPERATING_UNIT', 'Y');

CREATE TABLE org_access (organization_id NUMBER, resp_application_id NUMBER, responsibility_id NUMBER);
INSERT INTO org_access VALUES (207, 401, 20634);
INSERT INTO org_access VALUES (209, 401, 20634);
INSERT INTO org_access VALUES (204, 201, 20707);

-- Key flexfield: system items (MSTK), structure 101.
CREATE TABLE fnd_id_flex_structures (application_id NUMBER, id_flex_code VARCHAR2(4), id_flex_num NUMBER,
  id_flex_structure_code VARCHAR2(30), concatenated_segment_delimiter VARCHAR2(1));
INSERT INTO fnd_id_flex_structures VALUES (401, 'MSTK', 101, 'SYSTEM_ITEMS', '.');

CREATE TABLE fnd_id_flex_segments_vl (application_id NUMBER, id_flex_code VARCHAR2(4), id_flex_num NUMBER,
  segment_num NUMBER, segment_name VARCHAR2(30), form_left_prompt VARCHAR2(80),
  application_column_name VARCHAR2(30), enabled_flag VARCHAR2(1), display_flag VARCHAR2(1));
INSERT INTO fnd_id_flex_segments_vl VALUES (401, 'MSTK', 101, 1, 'Item', 'Item', 'SEGMENT1', 'Y', 'Y');
INSERT INTO fnd_id_flex_segments_vl VALUES (401, 'MSTK', 101, 2, 'Suffix', 'Suffix', 'SEGMENT2', 'Y', 'Y');

-- Descriptive flexfield MTL_SYSTEM_ITEMS: a global segment without a value set, and a visible
-- context CM_PACKAGING with a table-validated, a translatable and a date segment.
CREATE TABLE fnd_descriptive_flexs_vl (application_id NUMBER, descriptive_flexfield_name VARCHAR2(40),
  title VARCHAR2(60), context_user_override_flag VARCHAR2(1), form_context_prompt VARCHAR2(45));
INSERT INTO fnd_descriptive_flexs_vl VALUES (401, 'MTL_SYSTEM_ITEMS', 'Items', 'Y', 'Context Value');

CREATE TABLE fnd_descr_flex_contexts_vl (application_id NUMBER, descriptive_flexfield_name VARCHAR2(40),
  descriptive_flex_context_code VARCHAR2(30), descriptive_flex_context_name VARCHAR2(80), enabled_flag VARCHAR2(1));
INSERT INTO fnd_descr_flex_contexts_vl VALUES (401, 'MTL_SYSTEM_ITEMS', 'Global Data Elements', 'Global Data Elements', 'Y');
INSERT INTO fnd_descr_flex_contexts_vl VALUES (401, 'MTL_SYSTEM_ITEMS', 'CM_PACKAGING', 'Packaging Details', 'Y');

CREATE TABLE fnd_descr_flex_column_usages (application_id NUMBER, descriptive_flexfield_name VARCHAR2(40),
  descriptive_flex_context_code VARCHAR2(30), application_column_name VARCHAR2(30), form_left_prompt VARCHAR2(80),
  column_seq_num NUMBER, flex_value_set_id NUMBER, enabled_flag VARCHAR2(1), display_flag VARCHAR2(1));
INSERT INTO fnd_descr_flex_column_usages VALUES (401, 'MTL_SYSTEM_ITEMS', 'Global Data Elements', 'ATTRIBUTE1',
  'Legacy Reference', 10, NULL, 'Y', 'Y');
INSERT INTO fnd_descr_flex_column_usages VALUES (401, 'MTL_SYSTEM_ITEMS', 'CM_PACKAGING', 'ATTRIBUTE2',
  'Packing Site', 10, 1002, 'Y', 'Y');
INSERT INTO fnd_descr_flex_column_usages VALUES (401, 'MTL_SYSTEM_ITEMS', 'CM_PACKAGING', 'ATTRIBUTE3',
  'Package Type', 20, 1003, 'Y', 'Y');
INSERT INTO fnd_descr_flex_column_usages VALUES (401, 'MTL_SYSTEM_ITEMS', 'CM_PACKAGING', 'ATTRIBUTE4',
  'Packed Date', 30, 1004, 'Y', 'Y');
CREATE VIEW fnd_descr_flex_col_usage_vl AS SELECT * FROM fnd_descr_flex_column_usages;

CREATE TABLE fnd_flex_value_sets (flex_value_set_id NUMBER PRIMARY KEY, flex_value_set_name VARCHAR2(60),
  validation_type VARCHAR2(1), format_type VARCHAR2(1));
INSERT INTO fnd_flex_value_sets VALUES (1002, 'CM_PACKING_SITES', 'F', 'C');
INSERT INTO fnd_flex_value_sets VALUES (1003, 'CM_PACKAGE_TYPES', 'X', 'C');
INSERT INTO fnd_flex_value_sets VALUES (1004, 'FND_STANDARD_DATE', 'N', 'X');
INSERT INTO fnd_flex_value_sets VALUES (1005, 'CM_ORGANIZATIONS', 'F', 'C');

CREATE TABLE fnd_flex_validation_tables (flex_value_set_id NUMBER PRIMARY KEY, application_table_name VARCHAR2(240),
  value_column_name VARCHAR2(240), id_column_name VARCHAR2(240), meaning_column_name VARCHAR2(240),
  additional_where_clause VARCHAR2(2000));
INSERT INTO fnd_flex_validation_tables VALUES (1002, 'HR_ALL_ORGANIZATION_UNITS', 'NAME', 'ORGANIZATION_ID', NULL,
  'WHERE business_group_id = :$PROFILES$.PER_BUSINESS_GROUP_ID ORDER BY name');
INSERT INTO fnd_flex_validation_tables VALUES (1005, 'HR_ALL_ORGANIZATION_UNITS', 'NAME', 'ORGANIZATION_ID', NULL,
  'ORDER BY name');

CREATE TABLE fnd_flex_values_vl (flex_value_set_id NUMBER, flex_value_id NUMBER, flex_value VARCHAR2(150),
  flex_value_meaning VARCHAR2(150), enabled_flag VARCHAR2(1));
INSERT INTO fnd_flex_values_vl VALUES (1003, 50001, 'BOX', 'Cardboard Box', 'Y');
INSERT INTO fnd_flex_values_vl VALUES (1003, 50002, 'PALLET', 'Wooden Pallet', 'Y');
