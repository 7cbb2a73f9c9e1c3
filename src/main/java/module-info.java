/**
 * Declares the staff server module: the platform, messaging, DTO, mapping, spreadsheet and
 * injection modules it reads, the packages it shares, and the Guice modules it registers as
 * services. Qualified exports and opens limit each package to the named framework modules, so
 * Guice, Vert.x, the fsdm module and Jackson can construct, inject and serialise its classes by
 * reflection. At startup the injection framework finds the two binders and the scan-inclusion
 * provider through the service loader, which is how the staff actions and listeners become
 * injectable.
 */
module za.co.pelbeto.staff.server
{
	requires com.guicedee.guicedinjection;

	requires za.co.pelbeto.messaging;
	requires za.co.pelbeto.client;
	requires za.co.pelbeto.constants;
	requires za.co.pelbeto.web.dto;
	requires za.co.pelbeto.server;

	requires com.guicedee.activitymaster.fsdm;
	requires com.guicedee.activitymaster.cerialmaster.client;

	requires org.mapstruct;

	// Static requirement: Lombok must be present at compile time only and is not resolved at
	// runtime.
	requires static lombok;

	requires com.guicedee.jsonrepresentation;
	requires org.apache.commons.io;
	requires com.guicedee.excelrepresentation;
	requires org.apache.poi.ooxml;
	requires org.apache.poi.poi;

	requires za.co.pelbeto.config;
	requires com.entityassist;
	requires org.apache.logging.log4j.core;
	requires com.google.guice;
	requires com.guicedee.vertx;
	requires com.jwebmp.webawesome;

	exports za.co.pelbeto.staff.server;
	exports za.co.pelbeto.staff.server.listeners to com.google.guice, com.guicedee.vertx,com.guicedee.activitymaster.fsdm,com.fasterxml.jackson.databind;

	// Same qualified export as the listeners, plus the test module, so tests compile against the
	// action types.
	exports za.co.pelbeto.staff.server.actions to com.google.guice, com.guicedee.vertx,com.guicedee.activitymaster.fsdm,com.fasterxml.jackson.databind,PelbeTo.test;

	exports za.co.pelbeto.staff.server.actions.clockin to com.google.guice, com.guicedee.vertx,com.guicedee.activitymaster.fsdm,com.fasterxml.jackson.databind;

	// Opened but not exported, so only the named modules can reach these classes, and only by
	// reflection, not at compile time.
	opens za.co.pelbeto.staff.server.implementations to com.guicedee.activitymaster.fsdm, com.google.guice;
	opens za.co.pelbeto.staff.server to com.google.guice, com.guicedee.vertx, com.fasterxml.jackson.databind;
	opens za.co.pelbeto.staff.server.listeners to com.google.guice, com.guicedee.vertx,com.guicedee.activitymaster.fsdm,com.fasterxml.jackson.databind;

	opens za.co.pelbeto.staff.server.actions to com.google.guice, com.guicedee.vertx,com.guicedee.activitymaster.fsdm,com.fasterxml.jackson.databind;

	opens za.co.pelbeto.staff.server.actions.clockin to com.google.guice, com.guicedee.vertx,com.guicedee.activitymaster.fsdm,com.fasterxml.jackson.databind;

	opens za.co.pelbeto.staff.server.implementations.updates to com.google.guice, com.guicedee.activitymaster.fsdm, com.guicedee.vertx;

	// The service loader hands these binders to the injection framework when the injector is
	// built.
	provides com.guicedee.guicedinjection.interfaces.IGuiceModule with
			za.co.pelbeto.staff.server.implementations.StaffBinder,
			za.co.pelbeto.staff.server.implementations.StaffTimesheetsBinder;

	provides com.guicedee.guicedinjection.interfaces.IGuiceScanModuleInclusions with
			za.co.pelbeto.staff.server.implementations.StaffActionsPackagesScanInclude;
	
}
