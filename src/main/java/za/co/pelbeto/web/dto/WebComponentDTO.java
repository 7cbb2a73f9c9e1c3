package za.co.pelbeto.web.dto;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;

/**
 * The web-component collections that the generated mapper copies between results DTOs (final, so without setters);
 * nothing here fills or serves them
 */
@Getter
public abstract class WebComponentDTO
{
	@JsonIgnore
	private final List<Object> allImportAnnotations = new ArrayList<>();
	@JsonIgnore
	private final List<Object> allFields = new ArrayList<>();
	@JsonIgnore
	private final List<Object> allConstructorParameters = new ArrayList<>();
	@JsonIgnore
	private final List<Object> allConstructorBodies = new ArrayList<>();
	@JsonIgnore
	private final List<Object> componentReferences = new ArrayList<>();
}
