package com.telletix.informationservice.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telletix.data.addons.IInformationService;
import com.telletix.data.query.IQueryResultReader;
import com.telletix.data.util.TypeUtils;

import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import javax.validation.Valid;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 *	REST interface controller for query & invoke.
 * 
 */
@Controller
@RequestMapping("/v3/Json")
public class SwisServiceController {
	private static Logger log = LoggerFactory.getLogger(SwisServiceController.class);

	@Autowired
	private IInformationService informationService;

	/**
	 * Executes the SWQL query, returning json response.
	 * @param queryRequest the query.
	 * @return a view rendering the query results as JSON.
	 */
	@RequestMapping(value="/Query", method = RequestMethod.POST)
	@ResponseBody
	public ModelAndView query(@RequestBody @Valid QueryRequest queryRequest) {
		String query = queryRequest.getQuery();
		
		// Append RETURN JSON AUTO unless the query already asks for JSON output.
		if (!(StringUtils.lowerCase(query).contains("return json "))) {
			query += " RETURN JSON AUTO";
		}
		
		IQueryResultReader reader = informationService.query(query, queryRequest.getParameters());
		
		return new ModelAndView(new JSONView(reader));
	}
	
	@RequestMapping(value="/Invoke/{entity}/{verb}", method = RequestMethod.POST)
	@ResponseBody
	public Object invoke(@PathVariable("entity") String entity, @PathVariable("verb") String verb, @RequestBody List<Object> parameters) throws Throwable {
		try {
			// The entity name and verb come from the URL path, and the parameters come from the
			// JSON array body.
			log.debug("Invoke called on entity '{}' verb '{}'", entity, verb);
			
			// A JSON body of null yields a null list; replacing it lets a verb with no parameters
			// pass the count check.
			if (parameters == null) {
				parameters = new ArrayList<Object>();
			}

			// The values are converted in place, so toArray below passes typed values rather than
			// raw JSON maps and strings.
			FixParameters(entity, verb, parameters);
			
			return informationService.invoke(entity, verb, parameters.toArray());
		}
		catch(InvocationTargetException ex) {
			throw ex.getCause();
		}
	}

	/**
	 * Creates an entity instance.
	 * @return the Uri of the new instance, as a JSON string.
	 */
	@RequestMapping(value="/Create/{entityType}", method = RequestMethod.POST)
	public ResponseEntity<String> create(@PathVariable("entityType") String entityType, @RequestBody Map<String, Object> properties) throws Throwable {
		String uri = informationService.create(entityType, properties);
		// Serialising the Uri with Jackson returns it as a quoted and escaped JSON string literal,
		// not raw text.
		return ResponseEntity.ok().contentType(MediaType.APPLICATION_JSON).body(new ObjectMapper().writeValueAsString(uri));
	}

	/**
	 * Deletes the entity instance whose Uri follows v3/Json/ in the path.
	 */
	@RequestMapping(value="/**", method = RequestMethod.DELETE)
	@ResponseBody
	public void delete(HttpServletRequest request) throws Throwable {
		String path = request.getRequestURI();
		// Everything after the first "/v3/Json/" is the Uri, URL-decoded. For example,
		// ".../v3/Json/a%2Fb" becomes "a/b".
		String uri = URLDecoder.decode(path.substring(path.indexOf("/v3/Json/") + "/v3/Json/".length()), StandardCharsets.UTF_8);
		log.debug("Delete called on '{}'", uri);
		informationService.delete(uri);
	}

	/**
	 * Attempt to map JSON params to real typed params using the verb metadata from the information service.
	 * @param entity Entity name
	 * @param verb Verb to invoke.
	 * @param parameters parameters, converted in place.
	 */
	private void FixParameters(String entity, String verb, List<Object> parameters) {
		// Types are matched to values by position, so element i converts to parameterTypes[i].
		Class<?>[] parameterTypes = informationService.getVerbs().getParameters(entity, verb);
		
		// The counts must match exactly, so a verb parameter cannot be left out.
		if (parameters.size() != parameterTypes.length) {
			throw new IllegalArgumentException("Incorrect number of parameters passed to verb.");
		}

		ObjectMapper mapper = new ObjectMapper();
		// Extra JSON properties that the target type lacks are ignored rather than failing the
		// call.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		for (int i = 0; i < parameters.size(); i++) {
			Object value = parameters.get(i);
			Class<?> targetType = parameterTypes[i];
			
			// A null or blank value for a primitive parameter is rejected here, with its index and
			// the expected type, before conversion.
			if ((value == null || (value instanceof String && StringUtils.isBlank((String)value))) && TypeUtils.isPrimitiveType(targetType)) {
				throw new IllegalArgumentException(String.format("Value or type of argument %d is not valid.  Expecting %s", i, 
						targetType.getSimpleName()));
			}
			try {
				Object newValue = mapper.convertValue(value, targetType);
				parameters.set(i, newValue);
			}
			catch( IllegalArgumentException ex) {
				// The error is rethrown with the argument index, and the conversion error is kept
				// as the cause.
				throw new IllegalArgumentException(String.format("Argument %d is not valid.  %s", i, ex.getMessage()), ex);
			}
		}
	}
}
