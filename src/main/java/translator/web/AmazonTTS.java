package translator.web;

/**
 * Stand-in: only the type of the Amazon Polly speech service, which the ChatGPT options dialog
 * asks the ResourceView for. This program has no Polly service, so no instance is ever made and
 * the dialog shows no Polly choice.
 */
public class AmazonTTS {
}
