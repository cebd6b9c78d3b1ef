/*
 * String key constants for the session info map. As annotation-type fields they are implicit
 * compile-time constants inlined at each use, unaffected by SOURCE retention.
 */
package com.daldario.cloud.integration.core.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Used as keys for storing/retrieving information from session info map
 */
@SuppressWarnings({"unused", "SpellCheckingInspection"})
@Retention(RetentionPolicy.SOURCE)
public @interface SessionInfoKeys {
    String FirstName = "first_name";
    String LastName = "last_name";
    String Name = "name";
    String Email = "email";
    String Phone = "phone";
    String Language = "language";
    String Department = "department";
    String InitialQuestion = "initial_question";
    // These two values start with a capital letter while most others are snake_case or camelCase;
    // map lookups must use the value exactly as written.
    String CustomAttributes = "CustomAttributes";
    String Secured = "Secured";
    String Comments = "comments";
    String Reference = "reference";
    String Responsiveness = "responsiveness";
    String Professionalism = "professionalism";
    String Knowledge = "knowledge";
    String Information = "information";
    String Overall = "overall";
    String profilePic = "profilePic";
    String countryAbbrev = "countryAbbrev";
}
