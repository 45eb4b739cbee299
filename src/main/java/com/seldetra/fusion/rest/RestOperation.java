package com.seldetra.fusion.rest;

/**
 * One endpoint of a REST resource as Oracle's endpoint list gives it: its name
 * ("Get all invoices"), its HTTP method in upper case and its path, which may hold
 * {@code {id}} placeholders.
 */
public record RestOperation(String name, String method, String path) {
}
