/*
 * Catches every exception thrown by a controller and maps it to a status. Validation, argument,
 * unreadable body, unsupported operation and entity query errors give bad request. Security errors
 * give forbidden. Anything else gives internal server error and is logged with its stack trace.
 */
package com.telletix.informationservice.service;

import com.telletix.data.InvalidArgumentException;
import com.telletix.data.entity.EntityQueryException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Answers a failed call with a non-200 status and {"Message": "...", "ErrorCode": n}.
 */
@RestControllerAdvice
public class ErrorHandler {

	private static final Logger log = LoggerFactory.getLogger(ErrorHandler.class);

	@ExceptionHandler(Throwable.class)
	public ResponseEntity<Map<String, Object>> handle(Throwable error) {
		HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;
		String message = error.getMessage();
		if (error instanceof MethodArgumentNotValidException) {
			status = HttpStatus.BAD_REQUEST;
			// Only the first field error is reported, as name: message, for example query: must
			// not be empty.
			FieldError field = ((MethodArgumentNotValidException) error).getBindingResult().getFieldError();
			message = field.getField() + ": " + field.getDefaultMessage();
		} else if (error instanceof IllegalArgumentException || error instanceof HttpMessageNotReadableException
				|| error instanceof UnsupportedOperationException || error instanceof EntityQueryException) {
			status = HttpStatus.BAD_REQUEST;
		} else if (error instanceof SecurityException) {
			status = HttpStatus.FORBIDDEN;
		} else {
			// Only unexpected errors reach the log; mapped client errors are answered without a
			// log entry.
			log.error("Request failed", error);
		}

		Map<String, Object> body = new LinkedHashMap<String, Object>();
		// An exception without a message falls back to its simple class name, such as
		// NullPointerException.
		body.put("Message", message != null ? message : error.getClass().getSimpleName());
		// ErrorCode is the numeric code of an InvalidArgumentException and 0 for every other
		// error.
		body.put("ErrorCode", error instanceof InvalidArgumentException ? ((InvalidArgumentException) error).getErrorCode().getValue() : 0);
		return ResponseEntity.status(status).contentType(MediaType.APPLICATION_JSON).body(body);
	}
}
