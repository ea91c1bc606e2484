/*
 * Holds the appViewerId learned from earlier requests. A request's updateContext receives an
 * Editor seeded from the current context and returns the next one.
 */
package jp.zenvanex.omotenashi.core;

/**
 * 送信済みリクエストの結果として共有される状態。不変で、変更は {@link Editor} で新しく作る。
 */
class ApiContext {
    private final String appViewerId;

    ApiContext() {
        this(null);
    }

    private ApiContext(String appViewerId) {
        this.appViewerId = appViewerId;
    }

    String getAppViewerId() {
        return appViewerId;
    }

    static class Editor {
        private String appViewerId;

        Editor(ApiContext context) {
            // Seeded from the existing context, so a build() with no setter calls yields an equal
            // copy.
            this.appViewerId = context.appViewerId;
        }

        Editor setAppViewerId(String appViewerId) {
            this.appViewerId = appViewerId;
            return this;
        }

        ApiContext build() {
            return new ApiContext(appViewerId);
        }
    }
}
