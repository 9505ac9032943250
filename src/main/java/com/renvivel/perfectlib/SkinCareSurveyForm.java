/*
 * Turns a survey Page into a localized survey form. The constructor first replaces underscores
 * with hyphens in the language code and picks the page-level text for that language. It then
 * builds one Question per page element, and each Question builds one Option per element option,
 * all using the same language and the page's default language. Every text lookup goes through
 * findLocalized, which falls back to the default language and throws when neither entry exists, so
 * a page lacking default-language entries fails at construction. Getters return the text resolved
 * once, passed through Nulls.toEmpty.
 */
package com.renvivel.perfectlib;

import com.renvivel.perfectlib.ymk.utility.Nulls;
import com.renvivel.thirdparty.com.google.gson.JsonElement;
import com.renvivel.thirdparty.com.google.gson.JsonNull;
import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.functions.Function;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Skin Care Survey Form is a form for survey.
 */
public final class SkinCareSurveyForm implements SurveyForm {

    /**
     * A question of the survey form.
     */
    public static final class Question {
        private final Page.Element element;
        private final Page.Element.Lang lang;
        private final List<Option> options;

        /**
         * The lang argument is the already hyphenated code from the form constructor. The
         * question's Lang is resolved once here, and its getters read that cached entry.
         */
        Question(Page.Element element,
                 String lang, String defLang) {
            this.element = element;
            this.lang = findLocalized(element.langs, lang, defLang);
            // fromIterable(...).toList().blockingGet() runs synchronously on the calling thread
            // and keeps the source order. A NullPointerException from findLocalized in any Option
            // constructor is rethrown by blockingGet and aborts building the whole form.
            this.options = Observable.fromIterable(element.options)
                    .map(new Function<Page.Element.Option, Option>() {
                        @Override
                        public Option apply(Page.Element.Option option) throws Exception {
                            return new Option(option, lang, defLang);
                        }
                    })
                    .toList()
                    .blockingGet();
        }

        /**
         * @return the question description
         */
        public final String getDescription() {
            return Nulls.toEmpty(lang.description);
        }

        /**
         * @return the question options
         */
        public final List<Option> getOptions() {
            return options;
        }

        /**
         * @return the question title
         */
        public final String getTitle() {
            return Nulls.toEmpty(lang.title);
        }

        /**
         * @return the question type
         */
        public final SurveyQuestionType getType() {
            return SurveyQuestionType.a(element.type);
        }

        /**
         * @return true if the question is required
         */
        public final boolean isRequired() {
            return element.isRequired;
        }
    }

    /**
     * the possible answers of survey question
     */
    public static final class Option {

        private final String optionId;
        private final Page.Element.Option.Lang lang;

        Option(Page.Element.Option option,
               String lang, String defLang) {
            // The numeric id is exposed as a decimal string: an id of 42 becomes "42", and a
            // default-constructed Option gives "-1".
            this.optionId = Long.toString(option.id);
            this.lang = findLocalized(option.langs, lang, defLang);
        }

        /**
         * @return the option id
         */
        public final String getId() {
            return Nulls.toEmpty(optionId);
        }

        /**
         * @return the option title
         */
        public final String getTitle() {
            return Nulls.toEmpty(lang.title);
        }
    }

    private final Page.Lang lang;
    private final List<Question> questions;
    private Page page;

    SkinCareSurveyForm(Page page, String langCode) {
        this.page = Objects.requireNonNull(page);
        Objects.requireNonNull(langCode, "languageCode can't be null");
        // Every lookup uses the hyphenated form, so "en_US" is searched as "en-US" in the page,
        // question and option maps alike.
        final String hyphenatedLangCode = langCode.replace('_', '-');
        // The default language must be known before any lookup, because findLocalized uses it as
        // the fallback at every level. A null value fails here with a message naming it.
        final String defLang = Objects.requireNonNull(page.defLang, "default language code can't be null");
        lang = findLocalized(page.langs, hyphenatedLangCode, defLang);
        // Questions are built eagerly, in page element order. A failing lookup in any question or
        // option stops the form from being created.
        this.questions = Observable.fromIterable(page.elements)
                .map(new Function<Page.Element, Question>() {
                    @Override
                    public Question apply(Page.Element element) {
                        return new Question(element, hyphenatedLangCode, defLang);
                    }
                })
                .toList()
                .blockingGet();
    }

    /**
     * Returns the entry for lang if present, or else the entry for defLang. A key mapped to null
     * counts as missing. When both miss, it throws NullPointerException with a message naming
     * defLang and the map. Example: with keys "en" and "fr", lang "de-DE" and defLang "en", it
     * returns the "en" entry.
     */
    private static <V> V findLocalized(Map<String, V> map,
                                       String lang,
                                       String defLang) {
        final V v = map.get(lang);
        if (v != null) {
            return v;
        }
        return Objects.requireNonNull(map.get(defLang),
                "can not get default language '" + defLang + "' from " + map);
    }

    /**
     * @return the button text for done
     */
    public final String getDoneButtonText() {
        return Nulls.toEmpty(lang.doneBtn);
    }

    /**
     * @return the button text for next
     */
    public final String getNextButtonText() {
        return Nulls.toEmpty(lang.nextBtn);
    }

    /**
     * @return the button text for previous
     */
    public final String getPreviousButtonText() {
        return Nulls.toEmpty(lang.prevBtn);
    }

    /**
     * @return the question text
     */
    public final String getQuestionText() {
        return Nulls.toEmpty(lang.question);
    }

    /**
     * @return a list of question
     */
    public final List<Question> getQuestions() {
        return questions;
    }

    /**
     * @return the title text
     */
    public final String getTitle() {
        return Nulls.toEmpty(lang.title);
    }

    /**
     * Data holder for the survey definition. The no-arg constructor gives empty defaults: defLang
     * "" and an empty langs map. A Page left at these defaults passes the null check on defLang
     * but then throws in findLocalized, because "" is not a key.
     */
    static final class Page {
        final JsonElement fontMapping;
        final List<Element> elements;
        final String title;
        final List<String> allLangs;
        final String defLang;
        final String description;
        final Map<String, Lang> langs;
        final JsonElement setting;
        final long surveyId;

        Page() {
            surveyId = 0L;
            title = "";
            allLangs = Collections.emptyList();
            defLang = "";
            description = "";
            langs = Collections.emptyMap();
            setting = JsonNull.INSTANCE;
            elements = Collections.emptyList();
            fontMapping = JsonNull.INSTANCE;
        }

        static final class Element {
            final List<Option> options;
            final long id;
            final String type;
            final String title;
            final Map<String, Lang> langs;
            final boolean isRequired;
            final JsonElement minOptions;
            final JsonElement maxOptions;

            Element() {
                id = -1L;
                type = "";
                title = "";
                langs = Collections.emptyMap();
                isRequired = false;
                minOptions = JsonNull.INSTANCE;
                maxOptions = JsonNull.INSTANCE;
                options = Collections.emptyList();
            }

            static final class Lang {
                final String title;
                final String description;

                Lang() {
                    title = "";
                    description = "";
                }
            }

            static final class Option {
                final long id;
                final String title;
                final Map<String, Lang> langs;
                final boolean isFreeText;

                Option() {
                    id = -1L;
                    title = "";
                    langs = Collections.emptyMap();
                    isFreeText = false;
                }

                static final class Lang {
                    final String title;

                    Lang() {
                        title = "";
                    }
                }
            }
        }

        static final class Lang {
            final String title;
            final String prevBtn;
            final String nextBtn;
            final String doneBtn;
            final String question;

            Lang() {
                title = "";
                prevBtn = "";
                nextBtn = "";
                doneBtn = "";
                question = "";
            }
        }
    }
}
